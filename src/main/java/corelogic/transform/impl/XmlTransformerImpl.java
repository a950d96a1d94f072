package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.util.StringUtil;

import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;
import corelogic.transform.XmlTransformer;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.NodeList;

/**
 * Writes a DataSet as plain XML: &lt;result&gt; with one element per block row and one child per field.
 * The root name is the property transform.xml.root-element-name (input first, then processor);
 * the input property skip.xml-pi="true" leaves out the &lt;?xml?&gt; line.
 */
public class XmlTransformerImpl extends TransformerBase implements XmlTransformer
{
    public String getContentType()
    {
        // The charset is the same one the <?xml?> line of transform names, so header and
        // declaration agree.
        return "text/xml; charset=" + getDefaultEncoding();
    }

    public int transform(DataSet input, Writer writer) throws IOException, TransformerException
    {
        String rootElementName = input.getProperty("transform.xml.root-element-name");
        IOSchema schema = input.getIOSchema();
        // The processor's property is read only when the input has no non-blank name and a schema
        // exists; without a schema it goes straight to the default.
        if(!StringUtil.hasText(rootElementName) && schema != null) rootElementName = schema.getProcessor().getProperty("transform.xml.root-element-name");
        if(!StringUtil.hasText(rootElementName)) rootElementName = "result";
        // Only the exact lowercase "true" leaves out the <?xml?> line; "TRUE" or "yes" still write
        // it.
        int result = transform(rootElementName, input, writer, !"true".equals(input.getProperty("skip.xml-pi")));
        // Flushed here so buffered text reaches the target before the count is returned.
        writer.flush();
        return result;
    }

    /**
     * Writes the &lt;?xml?&gt; line when writeXmlPI, then the rows under rootElementName; returns the
     * length of the rows' text.
     */
    public int transform(String rootElementName, DataSet input, Writer writer, boolean writeXmlPI) throws IOException, TransformerException
    {
        if(writeXmlPI)
        {
            writer.write("<?xml version=\"1.0\" encoding=\"" + getDefaultEncoding() + "\"?>\n");
        }
        String body = transToXmlSring(rootElementName, 0, input.getBlocks(), input);
        writer.write(body);
        // Counts the characters of the rows' text only, not the <?xml?> line, and characters, not
        // bytes.
        return body.length();
    }

    /**
     * The XML text of the blocks' rows from startRow on under rootElementName; a block has as many
     * rows as its first field has values.
     */
    public String transToXmlSring(String rootElementName, int startRow, Block[] blocks, DataSet ds)
    {
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(rootElementName).append('>');
        for(Block block : blocks)
        {
            Field[] fields = block.getFields();
            // A block without fields writes nothing, since its row count comes from the first
            // field.
            if(fields.length == 0) continue;
            // Every field of the block is read at the first field's row numbers; e.g. 3 values
            // there give rows 0 to 2 for all fields.
            int count = ds.getCount(fields[0].getName());
            // A startRow at or past count writes no rows for this block, but the root element is
            // still written.
            for(int row = startRow; row < count; row++)
            {
                sb.append('<').append(block.getName()).append('>');
                for(Field field : fields)
                {
                    sb.append('<').append(field.getName()).append('>');
                    // A null value gives an empty element such as <a></a>.
                    setXmlFormat(ds.getText(field.getName(), row), sb);
                    sb.append("</").append(field.getName()).append('>');
                }
                sb.append("</").append(block.getName()).append('>');
            }
        }
        sb.append("</").append(rootElementName).append('>');
        return sb.toString();
    }

    /**
     * Copies the values of the schema's input fields from the XML into ds: per node of the block
     * xpath, or by the field's xpath, or by its name (which the XmlDataSet's default prefix and
     * postfix key names turn into an xpath).
     */
    public void transDataSet(XmlDataSet xds, DataSet ds, IOSchema schema)
    {
        for(Block block : schema.getInputBlocks())
        {
            String blockXpath = block.getXpathExpression();
            for(Field field : block.getFields())
            {
                String xpath = field.getXpathExpression();
                // With a block xpath each matched node is row k, and the field is read relative to
                // that node by its xpath, else by its name.
                if(blockXpath != null)
                {
                    NodeList nodes = xds.getSearchNodeList(blockXpath);
                    for(int k = 0; k < nodes.getLength(); k++)
                    {
                        ds.put(field.getName(), xds.getNodeValue(nodes.item(k), xpath != null ? xpath : field.getName()), k);
                    }
                }
                else if(xpath != null)
                {
                    NodeList nodes = xds.getSearchNodeList(xpath);
                    for(int k = 0; k < nodes.getLength(); k++)
                    {
                        // "." reads the matched node's own value.
                        ds.put(field.getName(), xds.getNodeValue(nodes.item(k), "."), k);
                    }
                }
                else
                {
                    // Without any xpath the rows are the XmlDataSet's own count for the field
                    // name.
                    int count = xds.getCount(field.getName());
                    for(int k = 0; k < count; k++)
                    {
                        ds.put(field.getName(), xds.getText(field.getName(), k), k);
                    }
                }
            }
        }
    }

    /** Appends text XML-escaped for element content; null appends nothing. */
    public void setXmlFormat(String text, StringBuffer out)
    {
        if(text == null) return;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // Quotes are escaped as well, so the text also fits inside a quoted attribute
                // value.
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
    }
}
