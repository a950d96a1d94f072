/*
 * Converts between SOAP messages and DataSets for HTTP services. The request path parses the
 * posted XML body into an XmlDataSet. In namespace-aware mode it also binds the soap and q0
 * prefixes and sets an XPath prefix and postfix for field keys, then copies the result into a
 * DataSet through the inherited transDataSet. Two response paths wrap XML from inherited helpers
 * in a SOAP envelope: one writes to a byte stream with configurable envelope text, the other to a
 * Writer using the business logic's target namespace. A ResourceException is rendered as a SOAP
 * Server fault, and any other throwable writes nothing.
 */
package corelogic.transform.impl;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.spi.management.BLContextFactory;
import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.ErrorTransformer;
import corelogic.transform.HttpRequestTransformer;
import corelogic.transform.TransformerException;
import corelogic.transform.XmlTransformer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class SoapTransformerImpl extends XmlTransformerImpl implements XmlTransformer,HttpRequestTransformer,ErrorTransformer
{
    /**
     * XML declaration that always starts byte-stream output; it names UTF-8 to match the encoding
     * applied to the whole document before writing.
     */
    private static String XML_DEFINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Default opening and closing envelope text, used when neither the processor nor the data set
     * supplies replacement text under the two property names below.
     */
    private static String SOAP_DATA_PRE_TXT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header></soapenv:Header><soapenv:Body>";
    private static String SOAP_DATA_POST_TXT = "</soapenv:Body></soapenv:Envelope>";
    
    /**
     * Looked up on both the processor and the data set; a value replaces the entire opening or
     * closing envelope text, not just a namespace.
     */
    protected static final String PROPERTY_NAME_PRE_TXT = "soap.transform.pre.text";
    protected static final String PROPERTY_NAME_POST_TXT = "soap.transform.post.text";
    
    /**
     * Builds the whole document in memory and returns the number of UTF-8 bytes written, which can
     * exceed the character count for non-ASCII text.
     */
    public int transform(DataSet input,OutputStream out) throws IOException,TransformerException
    {
        IOSchema schema = input.getIOSchema();
        

        // Precedence is data set property, then processor property, then the default; a value that
        // fails hasText is ignored, so it cannot clear the envelope.
        String soapDataPreText = SOAP_DATA_PRE_TXT;
        String schemaPreTxt = schema.getProcessor().getProperty(PROPERTY_NAME_PRE_TXT);
        if(StringUtil.hasText(schemaPreTxt)) soapDataPreText = schemaPreTxt;
        String inputPreTxt = input.getProperty(PROPERTY_NAME_PRE_TXT);
        if(StringUtil.hasText(inputPreTxt)) soapDataPreText = inputPreTxt;

        
        // Closing text follows the same precedence as the opening text, so the two are chosen
        // independently and must be kept consistent by whoever sets them.
        String soapDataPostText = SOAP_DATA_POST_TXT;
        String schemaPostTxt = schema.getProcessor().getProperty(PROPERTY_NAME_POST_TXT);
        if(StringUtil.hasText(schemaPostTxt)) soapDataPostText = schemaPostTxt;
        String inputPostTxt = input.getProperty(PROPERTY_NAME_POST_TXT);
        if(StringUtil.hasText(inputPostTxt)) soapDataPostText = inputPostTxt;

        // Root element name comes from the data set, then the processor, then "RESULT".
        String rootElementNm = input.getProperty("transform.xml.root-element-name");

        if(!StringUtil.hasText(rootElementNm)) rootElementNm = schema.getProcessor().getProperty("transform.xml.root-element-name");

        if(!StringUtil.hasText(rootElementNm)) rootElementNm = "RESULT";
        Block [] blocks = input.getBlocks();

        // The body XML comes from the inherited transToXmlSring, built from the root name and the
        // data set's blocks.
        String body = transToXmlSring(rootElementNm,0,blocks,input);

        StringBuilder sb = new StringBuilder();
        
        sb.append(XML_DEFINE);
        sb.append(soapDataPreText);
        sb.append(body);
        sb.append(soapDataPostText);
        
        // The stream is written but neither flushed nor closed, so the caller owns it.
        byte[] result = sb.toString().getBytes("utf-8");
        out.write(result);
        return result.length;
    }

    /**
     * Parses a SOAP request body into a DataSet laid out by the IOSchema registered under bldName;
     * resp is not read.
     */
    public DataSet transform(String bldName, HttpServletRequest req, HttpServletResponse resp) throws IOException,TransformerException
    {
        
        // A non-empty testDataType parameter makes InteractionBean build the data set from the
        // request, and the body stream is then never read.
        if(StringUtil.hasLength(req.getParameter("testDataType")))
        {
            InteractionBean interact = new InteractionBean();
            return interact.getDataSet(req);
        }
        
        InputStream is = req.getInputStream();
        try
        {
            IOSchema schema = BLContextFactory.getInstance().getIOSchema(bldName);
            Processor processor = schema.getProcessor();
            // Namespace awareness stays on unless the property is exactly "false"; a missing
            // value, "FALSE" or anything else keeps it on.
            boolean namespaceaware = (!"false".equals(processor.getProperty("http.xml.namespace.aware")));
            String httpInputXmlEncoding = processor.getProperty("http.input.encoding");
            XmlDataSet xds = null;
            // Without a configured input encoding, the two-argument XmlDataSet constructor is used
            // and the encoding is left to it.
            if(StringUtil.hasLength(httpInputXmlEncoding))
            {
                xds = new XmlDataSet(is,namespaceaware,httpInputXmlEncoding);
            }
            else
            {
                xds = new XmlDataSet(is,namespaceaware);
            }
            
            // Each setting falls back to the literal shown when the webservice resource lacks it;
            // the default prefix and postfix are the two halves of an XPath predicate on
            // local-name(), four levels below soap:Body.
            Config conf = Configuration.lookup("/resource/corelogic/webservice");            
            String prefix = conf.getString("defaultPrefixXpath", "/soap:Envelope/soap:Body/*/*/*/*[local-name()='");
            String postfix = conf.getString("defaultPostXpath", "']");            
            String defaultSoapNamespace = conf.getString("defaultSoapNamespace","http://schemas.xmlsoap.org/soap/envelope/");
            
            // Prefix bindings and key templates are set only in namespace-aware mode, matching the
            // soap: prefix used by the default XPath.
            if(namespaceaware)
            {
                String soapNamespace = processor.getProperty("xmlns:soap");
                // An empty or missing processor value falls back to the configured default SOAP
                // namespace.
                if(StringUtil.hasLength(soapNamespace))
                {
                    xds.setProperty("xmlns:soap",soapNamespace);
                }
                else
                {
                    xds.setProperty("xmlns:soap",defaultSoapNamespace);
                }
                // q0 is bound to the business logic's target namespace.
                xds.setProperty("xmlns:q0",BLContextFactory.getInstance().getBusinessLogicContext(bldName).getTargetNamespace());
                xds.setDefaultPrefixKeyName(prefix);
                xds.setDefaultPostKeyName(postfix);
            }
            
            // Logs the parsed request before the processor's process properties are set on it.
            if(Logger.packet.isPrintMode())
            {
                Logger.packet.println(xds.toString());
            }
            xds.setProperties(processor.getProcessProperties());            
            DataSet ds = new DataSet();
            transDataSet(xds,ds,schema);
            return ds;
        }
        catch (SAXException se)
        {
            // XML parse failures become a TransformerException; an IOException from reading the
            // body propagates unchanged.
            throw new TransformerException("request is not XML",se);
        }
    }
    
    /**
     * Writes the envelope straight to the writer, putting the target namespace both as the
     * Envelope's default namespace and on a wrapping dataset element; the count returned is
     * whatever the inherited four-argument transform returns.
     */
    public int transform(DataSet input,Writer writer) throws IOException,TransformerException
    {
        IOSchema ioSchema = input.getIOSchema();
        BusinessLogicContext blctx = BLContextFactory.getInstance().getBusinessLogicContext(ioSchema.getName());
        writer.write("<?xml version=\"1.0\" encoding=\""+getDefaultEncoding()+"\"?>\n");
        writer.write("<soap:Envelope");
        writer.write(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        writer.write(" xmlns=\""+blctx.getTargetNamespace()+"\"");
        writer.write(" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">");
        writer.write("<soap:Header></soap:Header>");
        writer.write("<soap:Body>");
        writer.write("<dataset xmlns=\""+blctx.getTargetNamespace()+"\">");
        // Unlike the stream variant, only the processor property is consulted, and the fallback is
        // lowercase "result".
        String rootElementName = ioSchema.getProcessor().getProperty("transform.xml.root-element-name");
        if (rootElementName==null || rootElementName.length()==0) { rootElementName = "result"; }
        int result = transform(rootElementName,input,writer,false);
        writer.write("</dataset>");
        writer.write("</soap:Body>");     
        writer.write("</soap:Envelope>");
        return result;
    }
    
    public int transform(DataSet source,Reader reader) throws TransformerException
    {
        throw new TransformerException("필요시 구현필요");
    }
    
    public void transform(Throwable errObj,OutputStream os) throws java.io.IOException,TransformerException
    {
        // Only a ResourceException produces output; any other Throwable returns without writing
        // anything.
        if(errObj instanceof ResourceException)
        {
            ResourceException re = (ResourceException)errObj;
            IOSchema ioschema = re.getIOSchema();
            // Namespace used when the exception carries no IOSchema.
            String targetNamespace = "unkwon";
            if(ioschema != null)
            {
                BusinessLogicContext blctx = BLContextFactory.getInstance().getBusinessLogicContext(ioschema.getName());
                targetNamespace = blctx.getTargetNamespace();
            }
            // The writer is flushed at the end but not closed, so os stays open for the caller.
            Writer writer = new BufferedWriter(new OutputStreamWriter(os,getDefaultEncoding()));
            writer.write("<?xml version=\"1.0\" encoding=\""+getDefaultEncoding()+"\"?>\n");
            writer.write("<soap:Envelope");
            writer.write(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
            writer.write(" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"");
            writer.write(" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"");
            writer.write(" xmlns=\""+targetNamespace+"\"");
            writer.write(" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">");
            writer.write("<soap:Header></soap:Header>");
            writer.write("<soap:Body>");
            // faultcode and faultstring are unqualified, outside the target namespace
            writer.write("<soap:Fault xmlns=\"\">");
            writer.write("<faultcode>soap:Server</faultcode>");
            writer.write("<faultstring xsi:type = \"xsd:string\">");
            StringBuffer sb = new StringBuffer();
            // The exception message goes through the inherited setXmlFormat before it is written
            // as the fault string.
            setXmlFormat(errObj.getMessage(),sb);
            writer.write(sb.toString());
            writer.write("</faultstring>");
            writer.write("</soap:Fault>");
            writer.write("</soap:Body>");        
            writer.write("</soap:Envelope>");
            writer.flush();
        }
    }
}
