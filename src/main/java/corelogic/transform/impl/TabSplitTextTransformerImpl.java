/*
 * Writes a data set's output blocks as delimited text, one line per row. The delimiter comes from
 * the processor's transform.text.split property, or a tab when that is absent. printDataSet keeps
 * a running row total across blocks and passes it to printBlockData, so line breaks fall only
 * between rows of the whole output. Each row lists its block's fields in schema order.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class TabSplitTextTransformerImpl extends TransformerBase
{
    private static String DELIMITER = ",";
    /**
     * Returns -1 rather than a length, and write failures are reported as TransformerException.
     */
    public int transform(DataSet source,Writer writer) throws TransformerException
    {
        IOSchema schema = source.getIOSchema();
        String splitStr = schema.getProcessor().getProperty("transform.text.split");

        // Only a missing property gets the tab; an empty string is kept, which joins fields with
        // no separator.
        if(splitStr==null) splitStr = "\t";
        

        try
        {
            PrintWriter pw = new PrintWriter(writer);
            printDataSet(source, schema, pw, splitStr);
            writer.flush();
            // PrintWriter does not throw IOExceptions, so checkError after the flush is how a
            // failed write is detected here.
            if(pw.checkError()) throw new IOException("text write error");
            return -1;
        }
        catch (IOException ioe)
        {
            throw new TransformerException("JSON transform error", ioe);
        }
    }
    private  void printDataSet(DataSet source,IOSchema schema,PrintWriter pw,String splitStr) throws IOException
    {
        source.unfixNull();        
        Block [] blocks = schema.getOutputBlocks();        
        int rows = 0;
        for(int i=0;i<blocks.length;i++)
        {
            blocks[i].getName();//여기서는 Block이름을 사용하지 않음
            // The total grows by each block's row count; with blocks of 2 and 3 rows, the first
            // row has no preceding break and each of the other four gets one.
            rows += printBlockData(source, blocks[i], pw,splitStr,rows);
        }
    }
    /** Writes the block's rows after the rows already written and returns how many it wrote. */
    private int printBlockData(DataSet source,Block block,PrintWriter pw,String splitStr,int rows) throws IOException
    {
        Field [] fields = block.getFields();
        // A block without fields writes nothing and adds nothing to the running total.
        if(fields.length==0)
        {
            return 0;
        }
        //해당 블럭의 첫번째 필드이름으로 삽입된 row수를 구함
        String firstKeyName = fields[0].getName();
        // Other fields are read at the same indexes 0 to m-1, and a null value leaves an empty
        // cell between delimiters.
        int m = source.getCount(firstKeyName);       
        
        for(int j=0;j<m;j++)
        {
            // Line breaks go only between rows, also between the rows of consecutive blocks, so
            // there is no trailing newline.
            if(rows+j>0)
            {
                pw.println("");
            }
            for(int i=0;i<fields.length;i++)
            {
                if(i>0)
                {
                    pw.print(splitStr);
                }
                String keyName = fields[i].getName();
                String val = source.getText(keyName,j);
                if(val != null)
                {
                    pw.print(val);
                }
            }
        }
        return m;
    }
    public String getContentType()
    {
        return "text/txt; charset=euc-kr";
    }
}
