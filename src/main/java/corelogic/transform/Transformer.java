package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Writes a DataSet to a destination in one format, or reads one into a DataSet.
 */
public interface Transformer
{
    /** The encoding of the XML declaration and of byte output. */
    public void setDefaultEncoding(String enc);

    /**
     * Writes source in this transformer's format.
     */
    public int transform(DataSet source, Writer writer) throws IOException, TransformerException;

    /** Fills source from the text read. */
    public int transform(DataSet source, Reader reader) throws TransformerException;

    /**
     * Includes the charset, for example "text/html; charset=utf-8" from HtmlTransformerImpl.
     */
    public String getContentType();
}
