package corelogic.transform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an error to the response stream; the caller writes nothing after it.
 */
public interface ErrorTransformer
{
    /**
     * os is the response stream; the implementation chooses how errObj is written.
     */
    public void transform(Throwable errObj, OutputStream os) throws IOException, TransformerException;
}
