package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;

import corelogic.transform.TransformerBase;

import java.io.PrintWriter;
import java.io.Writer;

import com.google.common.html.HtmlEscapers;

/**
 * Writes each output block as HTML table rows: a header row of the field names, then one row per
 * record, one escaped cell per field (a missing value is an empty cell); no table around them.
 */
public class HtmlTransformerImpl extends TransformerBase
{
    public int transform(DataSet source, Writer writer)
    {
        source.unfixNull();
        PrintWriter pw = new PrintWriter(writer);
        for(Block block : source.getIOSchema().getOutputBlocks())
        {
            Field [] fields = block.getFields();
            // rows is the longest field's count: fields a with 3 values and b with 1 give 3 rows,
            // with b's cells empty in the last two.
            int rows = 0;
            // The header row is written even for a block with no records.
            pw.print("<tr>");
            for(Field field : fields)
            {
                pw.print("<th>" + escape(field.getName()) + "</th>");
                rows = Math.max(rows, source.getCount(field.getName()));
            }
            pw.println("</tr>");
            for(int j=0;j<rows;j++)
            {
                pw.print("<tr>");
                for(Field field : fields)
                {
                    pw.print("<td>" + escape(source.getText(field.getName(), j)) + "</td>");
                }
                pw.println("</tr>");
            }
        }
        pw.flush();
        return -1;
    }

    private static String escape(String value)
    {
        // A null value gives an empty cell.
        return value == null ? "" : HtmlEscapers.htmlEscaper().escape(value);
    }

    public String getContentType()
    {
        return "text/html; charset=" + getDefaultEncoding();
    }
}
