/*
 * Checked exception for transformer failures, carrying a message and optionally the underlying
 * cause.
 */
package corelogic.transform;

public class TransformerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TransformerException(String msg)
    {
        super(msg);
    }

    public TransformerException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
