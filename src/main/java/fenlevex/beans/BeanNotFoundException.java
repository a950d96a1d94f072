/*
 * Unchecked error for a bean id that has no definition; the message names the id.
 */
package fenlevex.beans;

public class BeanNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BeanNotFoundException(String id) {
        super("bean not found: " + id);
    }
}
