package fenlevex.data;

import fenlevex.data.schema.IOSchema;

/**
 * Failure of a business logic (BLD) run. Unchecked, so processors and transformers can pass it
 * through methods that do not declare it; it is also sent back by a remote BLD server.
 */
public class ResourceException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private transient IOSchema ioSchema;

    public ResourceException(String msg) {
        super(msg);
    }

    public ResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }

    public ResourceException(String msg, IOSchema schema) {
        super(msg);
        this.ioSchema = schema;
    }

    /** The schema of the failed BLD, or null when it is not known. */
    public IOSchema getIOSchema() {
        return ioSchema;
    }
}
