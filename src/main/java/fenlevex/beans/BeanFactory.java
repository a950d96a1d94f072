package fenlevex.beans;

/** The program's beans, read from Spring beans XML files. */
public interface BeanFactory {

    /** @throws BeanNotFoundException for an unknown id */
    Object getBean(String id);

    /**
     * Names of all defined beans, whether made yet or not.
     */
    String[] getBeanDefinitionNames();

    Class getType(String id);

    String getBeanDefinitionFilePath(String id);

    void close();
}
