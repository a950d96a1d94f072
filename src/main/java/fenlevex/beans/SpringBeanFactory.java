package fenlevex.beans;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/** Hands the bean files on to a Spring application context. */
public class SpringBeanFactory implements BeanFactory {

    private final GenericXmlApplicationContext context = new GenericXmlApplicationContext();

    public SpringBeanFactory(String[] configPaths) {
        Resource[] resources = new Resource[configPaths.length];
        for (int i = 0; i < configPaths.length; i++) {
            resources[i] = new FileSystemResource(configPaths[i]);
        }
        // no schema validation, so files without a schemaLocation (as DefaultBeanFactory reads them) load too
        context.setValidating(false);
        context.load(resources);
        context.refresh();
    }

    @Override
    public Object getBean(String id) {
        try {
            return context.getBean(id);
        } catch (NoSuchBeanDefinitionException e) {
            throw new BeanNotFoundException(id);
        }
    }

    @Override
    public String[] getBeanDefinitionNames() {
        return context.getBeanDefinitionNames();
    }

    @Override
    public Class getType(String id) {
        try {
            return context.getType(id);
        } catch (NoSuchBeanDefinitionException e) {
            throw new BeanNotFoundException(id);
        }
    }

    @Override
    public String getBeanDefinitionFilePath(String id) {
        try {
            Resource resource = ((AbstractBeanDefinition) context.getBeanFactory().getBeanDefinition(id)).getResource();
            return resource == null ? null : resource.getFile().getPath();
        } catch (NoSuchBeanDefinitionException e) {
            throw new BeanNotFoundException(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        context.close();
    }
}
