/*
 * Unchecked wrapper that carries a checked failure, such as a transaction error, as its cause.
 */
package fenlevex.service;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
