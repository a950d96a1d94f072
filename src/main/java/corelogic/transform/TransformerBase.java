package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Base of the transformers: the encoding, byte output through the Writer variant, and no reading.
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

    public abstract int transform(DataSet source, Writer writer) throws IOException, TransformerException;

    public int transform(DataSet source, OutputStream os) throws IOException, TransformerException
    {
        Writer writer = new OutputStreamWriter(os, getDefaultEncoding());
        int result = transform(source, writer);
        writer.flush();
        return result;
    }

    public int transform(DataSet source, Reader reader) throws TransformerException
    {
        throw new TransformerException("not supported");
    }
}
