/*
 * Runs one SOAP call over HTTP: executeAll turns the input DataSet into an XmlDataSet, POSTs it to
 * the URL in the soap.url property, parses the reply into a DOM and maps it into the output
 * DataSet. getSoapRequestText inlines ${file:...} fragments into the schema's request template,
 * and transDataSet with the recursive processBlock copies reply nodes into rows by the output
 * schema's block and field XPaths. The soap.full.xpath property chooses whether the XML dataset
 * holds the whole envelope or only the body, which is then wrapped with the shared pre-encoded
 * envelope bytes when sent. setHttpResourceAdapter must be called before executeAll, since the
 * timeouts come from that adapter.
 */
package corelogic.adapter.soap;

import fenlevex.Configuration;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.log.SessionTracer;
import fenlevex.util.StringUtil;
import fenlevex.xml.DocBuilder;

import corelogic.adapter.http.HttpResourceAdapter;
import corelogic.spi.management.BLContextFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SoapProcessor extends Processor{

    private static final String LOG_ID = "<l:SoapProcessor> ";
    protected static final String ENDPOINT_URL_KEY_NAME = "soap.url";
    protected static final String HTTP_HEADER_SOAPACTION_KEY_NAME = "soap.action";
    /**
     * Test mode and full xpath are on only when the property is exactly "true"; a missing key or
     * any other value leaves them off.
     */
    protected static final String SOAP_TEST_MODE_KEY_NAME = "soap.test-mode";
    protected static final String SOAP_USE_FULL_XPATH_KEY_NAME = "soap.full.xpath";
    
    
	protected static final String DEFAULT_ENCODING = "utf-8";
    
	protected static final String PROPERTY_NAME_SSL_VALIDATION = "soap.ssl.validation";	// true, false
	
	
    /**
     * Envelope text up to the opening of soapenv:Body; in body mode the serialized body is written
     * between this and SOAP_DATA_POST_TXT, while in full mode both strings go into the XML text
     * before the dataset is built.
     */
    private static String SOAP_DATA_PRE_TXT ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Header></soapenv:Header><soapenv:Body>";
    private static String SOAP_DATA_POST_TXT = "</soapenv:Body></soapenv:Envelope>";
    
    /**
     * UTF-8 copies of the two envelope strings, encoded once per class so each body-mode request
     * writes the same bytes without re-encoding.
     */
    private static byte[] soapDataPre;
    private static byte[] soapDataPost;
    
    static{
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run; if it did, both arrays would stay null.
        try {
            soapDataPre = SOAP_DATA_PRE_TXT.getBytes(DEFAULT_ENCODING);
            soapDataPost = SOAP_DATA_POST_TXT.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException ue) {
            Logger.warn.println(ue.getMessage());
        } 
    }
    
    /**
     * Supplies the connect and read timeouts; executeAll dereferences it without a check.
     */
    private HttpResourceAdapter adapter;
    
    void setHttpResourceAdapter(HttpResourceAdapter adapter){
        this.adapter = adapter;
    }
    
    
    @Override
    protected void executeAll(DataSet input, DataSet output) 
                    throws SAXException, IOException, XPathExpressionException{
        
        //xpath용 ds 생성 
        XmlDataSet inputXmlDs = null;
        
        String useFullxpath = getProperty(SOAP_USE_FULL_XPATH_KEY_NAME);
        // 프로퍼티 값이 없으면 기본적으로 surrogate형태 
        boolean isUseFullSoapDom = "true".equals(useFullxpath);
        
        // An XmlDataSet input is used as it is and skips all building below; in full mode it must
        // then already hold the whole envelope, because nothing is added around it when sent.
        if (input instanceof XmlDataSet){
            inputXmlDs = (XmlDataSet)input;
        }else{

            IOSchema schema = input.getIOSchema();
            // The schema's request template; any ${file:...} markers in it are replaced by file
            // contents before the dataset is built.
            String bodyText = schema.getInputXmlText();
            // xml 파일을 복제 해오는 것 처리 
            String fullMsgTxt = getSoapRequestText(bodyText);
            
            StringBuffer buf = new StringBuffer();
            
            if(isUseFullSoapDom){
                // only a full envelope may start with the declaration; the body part is sent inside soapenv:Body
                buf.append("<?xml version='1.0' encoding='EUC-KR'?>");
                buf.append(SOAP_DATA_PRE_TXT);
            }
            buf.append(fullMsgTxt);
            if(isUseFullSoapDom){
                buf.append(SOAP_DATA_POST_TXT);
            }
            
            // In full mode the text given here starts with the envelope, so the
            // /soapenv:Envelope/@ paths below address its root element.
            inputXmlDs = new XmlDataSet(buf);
            inputXmlDs.setProperties(getProcessProperties());
            // full dom 모드
            if(isUseFullSoapDom){
                //namespace 설정처리.
                Enumeration e = getProcessProperties().keys();
                while(e.hasMoreElements()){
                    String key = (String)e.nextElement();
                    // Only keys starting with "xmlns:" are taken: xmlns:ws with value urn:x
                    // becomes the path /soapenv:Envelope/@xmlns:ws set to urn:x. A put that throws
                    // IllegalArgumentException is logged and skipped so the remaining namespaces
                    // are still set.
                    if(key.indexOf("xmlns:") == 0){
                        String ns = getProperty(key);
                        try{
                            inputXmlDs.put("/soapenv:Envelope/@" + key, ns);
                        }catch(IllegalArgumentException ia){
                            Logger.dummy.println("namespace set fail:" + key + " = " + ns);
                        }
                    }
                }
            }
            

            Block[] blocks = schema.getInputBlocks();
            // Blocks with an XPath repeat, one element per row; blocks without one are
            // single-valued, each field put once at its own path.
            for (int i=0; i<blocks.length; i++){
                
                String blockXpath = blocks[i].getXpathExpression();
                
                if (blockXpath != null){
                    // loop block 
                    Field firstField = blocks[i].getFields()[0];
                    // The row count comes from the first field alone, so the block needs at least
                    // one field and the other fields are read for the same rows; a count of zero
                    // adds no elements.
                    int blockDataSize = input.getCount(firstField.getName());
                    
                    // dataset의 fill data를 해당블럭의 xpath에 맞춰서 넣는다.
                    for (int b=0; b<blockDataSize; b++){
                        // Adding the block path once per row, before its fields, makes the
                        // (b+1)-th element exist when the indexed field paths below refer to it.
                        inputXmlDs.add(blockXpath, null);
                        
                        Field [] fields = blocks[i].getFields();
                        for (int j=0; j<fields.length; j++){
                            String xpathInfo = fields[j].getXpathExpression();
                            if (xpathInfo != null){
                                String keyName = fields[j].getName();
                                String val = input.getText(keyName, b);
                                // XPath positions start at 1, so row b=0 of block /req/item with
                                // field xpath name writes /req/item[1]/name with the input's row-0
                                // text.
                                inputXmlDs.add(blockXpath + "[" + (b+1) + "]" + "/" + xpathInfo, val);
                            }
                        }
                    }
                }else{
                    Field [] fields = blocks[i].getFields();
                    for (int j=0; j<fields.length; j++){
                        String xpathInfo = fields[j].getXpathExpression();
                        if (xpathInfo != null){
                            String keyName = fields[j].getName();
                            String val = input.getText(keyName);
                            // Fields without an XPath are left out of the request.
                            inputXmlDs.put(xpathInfo, val);
                        }
                    }
                
                }
            }
        }
        
        boolean isPacketLog = Logger.packet.isPrintMode();
        
        // 테스트 모드인 경우 실제 호출 없이 종료
        if("true".equals(getProperty(SOAP_TEST_MODE_KEY_NAME))){
            // The request dataset is built but discarded, and output is left untouched.
            Logger.info.println ( getIOSchema().getName() + "테스트 모드로 작동" );
            return;
        }
        

        String endpointUrl = getProperty(ENDPOINT_URL_KEY_NAME);
        String soapAction = getProperty(HTTP_HEADER_SOAPACTION_KEY_NAME);
        
        // new URL throws MalformedURLException, an IOException, when soap.url is missing or not a
        // URL.
        URL url = new URL(endpointUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
        boolean isSkipSslValidation = false;
        if("false".equals(getProperty(PROPERTY_NAME_SSL_VALIDATION, input))){
			isSkipSslValidation = true;
		}
        
        // validation 
        if(isSkipSslValidation && conn instanceof HttpsURLConnection){
			try{
	    		SSLContext ctx = SSLContext.getInstance("TLS");
	    		ctx.init(new KeyManager[0], null, new SecureRandom());
	    		((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
	
	    	}catch(Exception e){
	    		
	    	}
		}
        
        Logger.debug.println(LOG_ID + "invoke " + url);

        // The request is a POST with output enabled so the serialized XML can be written as its
        // body.
        conn.setConnectTimeout(adapter.getConnectTimeout());
        conn.setReadTimeout(adapter.getReadTimeout());
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
        conn.setRequestProperty("User-Agent", "fenleVex soap connector");
        // The charset named here is DEFAULT_ENCODING, the same one used to encode the written
        // bytes, so header and body agree.
        conn.setRequestProperty("Content-Type", "text/xml; charset=" + DEFAULT_ENCODING);
        
        conn.setRequestProperty ("Cache-Control", "no-cache");
        conn.setRequestProperty ("Pragma", "no-cache");

        // The SOAPAction header is sent only when soap.action is set.
        if (soapAction != null) {
            conn.setRequestProperty("SOAPAction", soapAction);
        }
     
        Enumeration<?> e = getProperties().keys();
        while(e.hasMoreElements()){
            String propertyNm = e.nextElement().toString();
            // Each property key starting with "http.header." becomes a request header named by the
            // rest of the key: substring(12) drops the 12-character prefix, so http.header.X-Id
            // yields X-Id.
            if(propertyNm.indexOf("http.header.") == 0){
                String headerNm = propertyNm.substring(12);
                String headerVal = getProperty(propertyNm); 
                // A non-empty property value is sent as is; an empty one means the value is read
                // from the input field with the same name as the header.
                if(StringUtil.hasLength(headerVal)){	    // 고정값
                    // use
                }else{
                    headerVal = input.getText(headerNm);    // 변수값으로 처리.
                }
                // This runs after the fixed headers, so a configured header with the same name,
                // such as Content-Type, replaces the value set above.
                conn.setRequestProperty(headerNm, headerVal);
                Logger.dummy.println("http-header > " + headerNm + "=" + headerVal);
            }
        }

        //OutputStream 서버로 데이터 전송
        OutputStream os = conn.getOutputStream();
        try{

        // In full mode this text already holds the envelope; otherwise it is only the body
        // content.
        String xmlContents = inputXmlDs.toString(false, "", false);
        Logger.dummy.println(xmlContents);
        
        if(isUseFullSoapDom){
            os.write(xmlContents.getBytes(DEFAULT_ENCODING));
        
            if (isPacketLog) Logger.packet.println(LOG_ID + "request(full)\n" + xmlContents);
        }else{
            // Body mode frames the serialized body with the pre-encoded envelope bytes, so the
            // message on the wire is pre + body + post, all in UTF-8.
            os.write(soapDataPre); 
        
            os.write(xmlContents.getBytes(DEFAULT_ENCODING));
        
            os.write(soapDataPost);
        
            if (isPacketLog) Logger.packet.println(LOG_ID + "request\n" + SOAP_DATA_PRE_TXT + xmlContents + SOAP_DATA_POST_TXT);
        }
        
        
        os.flush();
        }finally{
            // The stream is closed even when a write fails; the response is read only after the
            // request body has been written and closed.
            StreamUtil.closeStream(os);
        }

        InputStream is = null;
        Document outDoc = null;
        try{ 
            is = conn.getInputStream();
            outDoc = DocBuilder.getDocument(is);
        }catch(FileNotFoundException fnfe){
            throw fnfe;
        }catch(IOException ioe){
            is = conn.getErrorStream();
            try{
                // An error reply that parses as XML, such as a SOAP fault, becomes the response
                // document; if it does not parse, the original IOException is thrown instead of
                // the SAXException.
                outDoc = DocBuilder.getDocument(is);
            }catch(SAXException se){
                throw ioe;
            }
        }
        
        // An XmlDataSet output takes the whole reply document; any other DataSet receives values
        // mapped through the output blocks of its own IOSchema.
        if(output instanceof XmlDataSet){
            XmlDataSet xmlDs = (XmlDataSet)output;
            xmlDs.setDocument(outDoc);
            if (isPacketLog) Logger.packet.println(LOG_ID + "response\n" + xmlDs.toString());
        }else{
	        // 응답 문서를 출력 스키마에 맞춰 DataSet으로 변환
	        XmlDataSet xmlDs = new XmlDataSet(outDoc);
	        if (isPacketLog) Logger.packet.println(LOG_ID + "response\n" + xmlDs.toString());
			
	        xmlDs.setProperties(getProcessProperties());
	        transDataSet(xmlDs, output, output.getIOSchema());
        }
    }

    /**
     * Maps the reply into ds by visiting the schema's output blocks in order, each searched with
     * no start node, and times the run with a SessionTracer.
     */
    private void transDataSet(XmlDataSet xmlDs, DataSet ds, IOSchema schema) 
                throws XPathExpressionException, ResourceException{
        
        SessionTracer tracer = SessionTracer.getInstance(this, "transDataSet");
        tracer.start();
        
        Block[] blocks = schema.getOutputBlocks();
        for(int i=0; i<blocks.length; i++){
            processBlock(xmlDs,  ds,  schema,  blocks[i], null);
        }
        
        tracer.end();
    }

    /**
     * With a block XPath, each matched node k is one row: every field XPath is evaluated relative
     * to that node and stored at index k, and a field naming a reference block recurses into a new
     * DataSet for its nested rows. Without a block XPath, each field's i-th match is stored at row
     * i, so fields of such a block can end with different row counts.
     */
    private void processBlock(XmlDataSet xmlDs, DataSet ds, IOSchema baseSchema, Block block, Node preSelNode) 
    			throws XPathExpressionException, ResourceException{
        
        Field [] fields = block.getFields();
        String blockXpath = block.getXpathExpression();
        if(blockXpath != null){
            // preSelNode is null for top-level blocks and the first matched child node for nested
            // ones, so nested block XPaths resolve relative to that node.
            NodeList nodeList = xmlDs.getSearchNodeList(preSelNode, blockXpath);
            int sz = nodeList.getLength();
            
            Logger.debug.println(LOG_ID + "찾은노드 갯수:" + sz + " " + blockXpath);

            for(int k=0; k<sz; k++ ){
                Node selNode = nodeList.item(k);
                
                for(int j=0; j<fields.length; j++){
                    Field f = fields[j];
                    String xpath = f.getXpathExpression();
                    if(xpath != null){
                        
                        String refBlockId = f.getRefBlockId();
                        if(refBlockId != null){
                            
                            String refBldId = f.getRefBldId();
                            IOSchema refSchema = baseSchema;
                            // A non-empty refBldId takes the reference block from the schema with
                            // that id; a null or empty one looks it up in the current schema.
                            if(refBldId != null && refBldId.length() > 0){
                                refSchema = BLContextFactory.getInstance().getIOSchema(refBldId);
                            }
                            
	                        Block refBlock = refSchema.getBlockById(refBlockId);
	                        // A reference block that cannot be found stops the whole mapping with
	                        // ResourceException.
	                        if(refBlock == null){
	                            throw new ResourceException (refBlockId + " reference block not found");
	                        }
	                        NodeList childNodeList = xmlDs.getSearchNodeList(selNode, xpath);
	                        // Only the first node matching the field's XPath feeds the nested
	                        // block; with no match, nothing is stored at row k for this field.
	                        if(childNodeList.getLength() > 0){
	                            DataSet childDs = new DataSet();
	                            processBlock(xmlDs, childDs, refSchema, refBlock, childNodeList.item(0));
	                            ds.put(f.getName(), childDs, k);
	                        }
                        }else{
                            String val = xmlDs.getNodeValue(selNode, xpath);
                            ds.put(f.getName(), val, k);
                        }
                    }
                }
            }
        }else{
           for(int j=0; j<fields.length; j++){
                Field f = fields[j];
                String xpath = f.getXpathExpression();
                Logger.debug.println(LOG_ID + "xpath=" + xpath);
                if(xpath != null){
                    // A field XPath matching three nodes fills rows 0, 1 and 2; a count of zero
                    // stores nothing.
                    int dataCount = xmlDs.getCount(xpath);
                    
                    for(int k=0; k<dataCount;k++){
                        ds.put(f.getName(), xmlDs.get(xpath, k), k);
                    }
                    
                }
            }
        }
    }

    /**
     * For <a>${file:x.xml}</a>: sp=3, the brace is found at ep=15, the path is substring(10,15) =
     * x.xml, <a> and then the file text are appended, preIdx becomes 16, no further marker is
     * found, and the tail substring(16,20) = </a> ends the result. Each marker needs a closing
     * brace; text without markers is returned unchanged.
     */
    String getSoapRequestText(String xmlTxt){
        StringBuffer result = new StringBuffer();
        // syntax: ${file:파일경로}
        int preIdx = 0;
        int sp = xmlTxt.indexOf("${file:");
        int ep;
        while(sp >= 0){
            // The brace search starts inside the marker, and the path starts at sp+7, just past
            // the 7-character ${file: prefix.
            ep = xmlTxt.indexOf("}", sp+6);
            String filePath = xmlTxt.substring(sp+7, ep);
            String tmpTxt = xmlTxt.substring(preIdx, sp);
            result.append(tmpTxt);
            String outXmlTxt = getOutterFileXmlText(filePath);
            result.append(outXmlTxt);
            preIdx = ep + 1;
            sp = xmlTxt.indexOf("${file:", ep);
        }
        // The loop exits only when sp is negative, so this always sets sp to the text length and
        // the tail runs from the end of the last marker.
        sp = ((sp < 0) ? (xmlTxt.length()) : sp);
        
        String tmpTxt = xmlTxt.substring(preIdx, sp);
        result.append(tmpTxt);
        
        return result.toString();
    }

	private String getOutterFileXmlText(String path){
	    // The path is appended to the configuration directory path without adding a separator; a
	    // file that does not exist yields an empty string, so its marker drops out of the request.
	    SmartFile sf = new SmartFile (Configuration.getInstance().getConfigDirPath() + path);
	    if(sf.exists() ){
	        return sf.getContent();
	    }else{
	        return "";
	    }
	}
}
