/*
 * Gives transformers a default encoding of utf-8, which a null setting leaves unchanged. Reading
 * into a DataSet throws TransformerException unless a subclass overrides it.
 */
package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.Reader;

/**
 * Base of the transformers: the encoding, and no reading.
 */
public abstract class TransformerBase implements Transformer
{
    private String defaultEncoding = "utf-8";

    public String getDefaultEncoding()
    {
        return defaultEncoding;
    }

    public void setDefaultEncoding(String enc)
    {
        if(enc != null) defaultEncoding = enc;
    }

    public int transform(DataSet source, Reader reader) throws TransformerException
    {
        throw new TransformerException("not supported");
    }
}
