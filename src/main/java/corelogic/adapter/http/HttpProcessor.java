/*
 * Performs one HTTP exchange for a data-processing step and maps the reply into an output DataSet.
 * executeAll reads the URL, method, encoding and content-type settings, builds a name=value string
 * with getParameter, fills ${...} placeholders in the URL, then opens the connection and applies
 * timeouts and headers. For POST or PUT it writes a body: JSON through a transformer, XML through
 * a transformer or through transformXmlDataSet, and form text otherwise. The response is then read
 * as raw text, key=value pairs or JSON, or parsed as XML and mapped through transDataSet.
 * setHttpResourceAdapter must run before executeAll, because the default timeouts come from that
 * adapter.
 */
package corelogic.adapter.http;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.StringUtil;
import fenlevex.util.URLUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.DocBuilder;

import corelogic.transform.Transformer;
import corelogic.transform.TransformerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Processor that carries out one HTTP call on each executeAll; the constants below are the
 * property keys it looks up.
 */
public class HttpProcessor extends Processor {
	private static final String LOG_ID = "<l:HttpProcessor> ";
	protected static final String PROPERTY_NAME_HTTP_URL = "http.url";
	protected static final String PROPERTY_NAME_HTTP_METHOD = "http.method";
	protected static final String PROPERTY_NAME_HTTP_ENCODING = "http.encoding";
	protected static final String PROPERTY_NAME_HTTP_CONTENT_TYPE = "http.content.type";
	protected static final String PROPERTY_NAME_HTTP_OUTPUT_CONTENT_TYPE = "http.output.content.type";
	protected static final String PROPERTY_NAME_HTTP_INPUT_CONTENT_TYPE = "http.input.content.type";
	protected static final String PROPERTY_NAME_HTTP_RESPONSE_TEXT_FIELD = "http.response.text.field";
	protected static final String PROPERTY_NAME_HTTP_URL_REWRITE = "http.url.rewrite";
	protected static final String PROPERTY_NAME_XML_NAMESPACE_AWARE = "http.xml.namespace.aware";
	protected static final String PROPERTY_NAME_USE_XPATH_MODEL = "use-xpath-model";
	protected static final String PROPERTY_NAME_TIDY_ENABLE = "http.tidy.enable";
	protected static final String PROPERTY_NAME_TIDY_ENCODING = "http.tidy.encoding";
	protected static final String PROPERTY_NAME_SSL_VALIDATION = "http.ssl.validation";
	protected static final String PROPERTY_NAME_URLENCODE_CHARSET = "http.urlencode.charset";
	protected static final String PROPERTY_NAME_FORCE_TLS = "http.ssl.force.tls";
	protected static final String PROPERTY_NAME_HTTP_RESPONSE_TRANSFORM_MODE = "http.response.transform.mode";
	
	/**
	 * Read once when the class loads; executeAll uses it to replace "localhost" in request URLs.
	 */
	protected static final String DOMAIN = CoreApplication.getInstance()
			.getAttributeText("domain.name");
	/**
	 * Supplies the default connect and read timeouts; it must be set before executeAll, which
	 * calls it unconditionally.
	 */
	private HttpResourceAdapter adapter;
	private TransformerFactory transformerFactory = TransformerFactory.getInstance();
	public HttpProcessor()
	{
	}
	
	void setHttpResourceAdapter(HttpResourceAdapter adapter)
	{
		this.adapter = adapter;
	}
	/**
	 * Builds "name=value&name=value" from every input-block field, in block order and then field
	 * order. Values are URL-encoded with enc except for POST whose input content type is not
	 * exactly "x-www-form-urlencoded"; GET and PUT are always encoded. The "http.url" field is
	 * skipped, as is a field whose ${name} placeholder begins the URL. Example: GET with fields a
	 * and b holding "1" and "2" yields "a=1&b=2".
	 */
	private String getParameter(DataSet input, String enc,String httpMethod, String inContentType, String url)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean urlEncode = true;
		if ("POST".equals(httpMethod)) 
		{
			if (!"x-www-form-urlencoded".equals(inContentType))
				urlEncode = false;
		}
		IOSchema schema = input.getIOSchema();
		Block[] blocks = schema.getInputBlocks();
		for (int i = 0; i < blocks.length; i++) {
			Field[] fields = blocks[i].getFields();
			for (int j = 0; j < fields.length; j++) {
				String keyName = fields[j].getName();
				if("http.url".equals(keyName)) continue;
				if(url.startsWith("${" + keyName + "}")) continue;
				
				if (result.length() > 0)
					result.append("&");
				String val = input.getText(keyName);
				if (urlEncode)
					val = URLUtil.encode(val, enc);
				result.append(keyName).append("=").append(val);
			}
		}
		return result.toString();
	}
	
	
	/**
	 * Hook run first in executeAll with the raw input; empty here, so a subclass can adjust input
	 * before any property is read.
	 */
	public void beforeExecuteAll(DataSet input)
	{
	}

	protected void executeAll(DataSet input, DataSet output) 
			throws Exception {
		
		beforeExecuteAll(input);

		// The URL is required; blank or whitespace-only aborts before any connection is opened.
		String urlTxt = getProperty(PROPERTY_NAME_HTTP_URL, input);
		if (urlTxt == null || urlTxt.trim().length() == 0)
			throw new IllegalArgumentException("http.url is empty");
		
		// Defaults to utf-8; this charset encodes URL placeholders and the request body and
		// decodes text responses.
		String enc = getProperty(PROPERTY_NAME_HTTP_ENCODING, input);
		if (enc == null || enc.length() == 0)
			enc = "utf-8";
		
		String contentType = getProperty(PROPERTY_NAME_HTTP_CONTENT_TYPE,
				input);
		String outContentType = getProperty(
				PROPERTY_NAME_HTTP_OUTPUT_CONTENT_TYPE, input);
		String inContentType = getProperty(
				PROPERTY_NAME_HTTP_INPUT_CONTENT_TYPE, input);
		
		boolean isOutJson, isInJson, isInXml, isOutKeyVal;
		
		// "json" as the general content type covers both directions and forces inContentType to
		// "json", so the request gets application/json and the JSON transformer.
		if ("json".equals(contentType))
		{
			isOutJson = true;
			isInJson = true;
			inContentType = "json";
			isInXml = false;
			isOutKeyVal = false;
		}
		else
		{
			isOutJson = "json".equals(outContentType);
			isInJson = "json".equals(inContentType);
			isInXml = "xml".equals(inContentType);
			isOutKeyVal = "keyValue".equals(outContentType);
		}
		
		// The processor's own property wins, then the input's property, then GET; the English
		// locale keeps upper-casing independent of the default locale.
		String httpMethod = getProperty(PROPERTY_NAME_HTTP_METHOD);
		if(!StringUtil.hasText(httpMethod))
		{
			httpMethod = input.getProperty(PROPERTY_NAME_HTTP_METHOD);
		}
		
		if(!StringUtil.hasText(httpMethod))
		{
			httpMethod = "GET";
		}
		
		httpMethod = httpMethod.toUpperCase(Locale.ENGLISH);
		// Charset only for getParameter's encoding; URL placeholders below still use enc.
		String urlencodeCharset = getProperty(PROPERTY_NAME_URLENCODE_CHARSET, input);
		if (urlencodeCharset == null || urlencodeCharset.length() == 0)
			urlencodeCharset = enc;
		
		// Computed for every method: GET appends it to the URL, and POST or PUT send it as the
		// body when the input is neither JSON nor XML.
		String param = getParameter(input, urlencodeCharset,httpMethod, inContentType, urlTxt);

		if ("GET".equals(httpMethod)) 
		{
			String p = "?";
			if (urlTxt.indexOf("?") > 0)
				p = "&";
			if (param.length() > 0)
				urlTxt = urlTxt + p + param;
		}
		
		//url 치환(config 속성도 지원)
		Pattern regex = Pattern.compile("\\$\\{([^}]*)\\}");
		// The matcher keeps scanning the original string while urlTxt is rewritten; String.replace
		// swaps every copy of a placeholder, so a repeated ${name} is filled on its first match.
		Matcher regexMatcher = regex.matcher(urlTxt);
		while(regexMatcher.find())
		{
			String key = regexMatcher.group(1);
			String value; 
			// "${config:name}" takes the application attribute after the 7-character prefix, or ""
			// when absent; other keys take the input field's text, URL-encoded.
			if(key.indexOf("config:") == 0)
			{
				key = key.substring(7);
				value = CoreApplication.getInstance().getAttributeText(key);
				if(value == null) value = "";
			}
			else
				value = URLUtil.encode(input.getText(regexMatcher.group(1)), enc);
			
			urlTxt = urlTxt.replace(regexMatcher.group(), value);
		}

		// CONFIG 에 html http https 이 앞에나와 있으면 "localhost"가 붙으면 DOMAIN 으로 변경
		if(DOMAIN.indexOf("http") == 0)
		{
			if(urlTxt.indexOf("localhost") == 0)
				urlTxt = urlTxt.replaceFirst("localhost", DOMAIN);
		}
		else
		{
			if(urlTxt.indexOf("://localhost") > 0)
				urlTxt = urlTxt.replaceFirst("localhost", DOMAIN);
		}
		
		// Throws MalformedURLException if the rewritten text has no usable scheme.
		URL url = new URL(urlTxt);
		Logger.debug.println(LOG_ID + " " + httpMethod + " protocol:"
				+ url.getProtocol() + " url:" + urlTxt + " param:" + param);

		
		boolean isSkipSslValidation = false;

		if ("false".equals(getProperty(PROPERTY_NAME_SSL_VALIDATION, input))) 
		{
			isSkipSslValidation = true;
		}
		
		// Names the SSLContext protocol; an empty value leaves the JVM default socket factory in
		// place.
		String tls = getProperty(PROPERTY_NAME_FORCE_TLS, input);
		SSLContext noValidationCtx = null;
		if (isSkipSslValidation) {
			noValidationCtx = SSLContext.getInstance(StringUtil.hasText(tls) ? tls : "TLS");
			noValidationCtx.init(new KeyManager[0], null, new SecureRandom());
		}

		URLConnection conn = url.openConnection();
		HttpURLConnection httpConn = null; 
	
		// For a non-HTTP URL the cast fails and httpConn stays null, so no method is set and
		// disconnect is skipped; a forced TLS on a plain http URL fails at the HttpsURLConnection
		// cast after the method is already set.
		try {
			httpConn = (HttpURLConnection) conn; 
			httpConn.setRequestMethod(httpMethod);
	
			if(StringUtil.hasText(tls))
			{
				Logger.info.println("FORCE TLS MODE : " + tls);
				SSLContext context = SSLContext.getInstance(tls);
				context.init(null, null, null);
				HttpsURLConnection httpsConn = (HttpsURLConnection)httpConn;
				httpsConn.setSSLSocketFactory(context.getSocketFactory());
			}
		}
		catch(ClassCastException e)
		{
		}
		
		// SSL 검증이 없으면 사용
		if (isSkipSslValidation) {
			try
			{
				HttpsURLConnection httpsConn = (HttpsURLConnection)httpConn;
				httpsConn.setSSLSocketFactory(noValidationCtx.getSocketFactory());
				httpsConn.setHostnameVerifier(new HostnameVerifier(){
					public boolean verify(String hostname, SSLSession s){
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, s);
					}
				});
			}
			catch(Exception e)
			{}
		}
		
		// Read from processor properties only; a non-numeric value falls back to the adapter
		// default. URLConnection takes milliseconds, and 0 means no limit.
		String timeoutConnectionProps = this.getProperty("http.timeout.connection");
		int timeoutConnection = adapter.getConnectTimeout();
		try
		{
			if(StringUtil.hasLength(timeoutConnectionProps))
			{
				timeoutConnection = Integer.parseInt(timeoutConnectionProps);
				Logger.dummy.println(LOG_ID + "set http.timeout.connection:" + timeoutConnection);
			}
		}
		catch(NumberFormatException e)
		{
			timeoutConnection = adapter.getConnectTimeout();
			Logger.dummy.println(LOG_ID + "can not set http.timeout.connection:" + timeoutConnectionProps);
		}
		conn.setConnectTimeout(timeoutConnection);

		// On a parse failure timeoutRead keeps the adapter default, since parseInt throws before
		// assignment.
		String timeoutReadProps = getProperty("http.timeout.read");
		int timeoutRead = adapter.getReadTimeout();
		try
		{
			if(StringUtil.hasLength(timeoutReadProps))
			{
				timeoutRead = Integer.parseInt(timeoutReadProps);
				Logger.dummy.println(LOG_ID + "set http.read.connection:" + timeoutRead);
			}
		}
		catch(NumberFormatException e)
		{
			Logger.dummy.println(LOG_ID + "can not set http.read.connection:" + timeoutReadProps);
		}
		conn.setReadTimeout(timeoutRead);

		// A processor property "http.header.X" sends header X; substring(12) strips that
		// 12-character prefix. An empty value falls back to the input field named X.
		Properties this_properties = this.getProperties();
		if(this_properties != null)
		{
			Enumeration<?> e = getProperties().keys();
			while (e.hasMoreElements()) 
			{
				String propertyNm = e.nextElement().toString();
				if (propertyNm.indexOf("http.header.") == 0) 
				{
					String headerNm = propertyNm.substring(12);
					String headerVal = getProperty(propertyNm);
					if(!StringUtil.hasLength(headerVal))
						headerVal = input.getText(headerNm);
					conn.setRequestProperty(headerNm, headerVal);
					Logger.dummy.println("http-header > " + headerNm + "=" + headerVal);
				}
			}
		}
		
		// Applied after the processor headers, so an input property for the same header name
		// replaces the earlier value.
		Properties input_properties = input.getProperties();
		if(input_properties != null)
		{
			Enumeration<?> e = input_properties.keys();
			while (e.hasMoreElements()) 
			{
				String propertyNm = e.nextElement().toString();
				String headerVal = input.getProperty(propertyNm);
				if (propertyNm.indexOf("http.header.") == 0) 
				{
					String headerNm = propertyNm.substring(12);
					conn.setRequestProperty(headerNm, headerVal);
					Logger.dummy.println("http-header > " + propertyNm + "=" + headerVal);
				}
			}
		}

		//REQUEST ---------------------------------------------------------------------
		try {
			// Only POST and PUT send a body; doOutput must be set before getOutputStream is
			// called.
			if ("POST".equals(httpMethod) || "PUT".equals(httpMethod)) {
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);

				if(!"true".equals(getProperty("skip.request-content-type")))
				{
					// A type with a slash is sent as is, e.g. "text/plain; charset=utf-8"; a bare
					// "json" or "xml" becomes "application/json" or "application/xml". A form type
					// without a slash gets no Content-Type here.
					if (inContentType != null && inContentType.indexOf("/") > 0) {
						conn.setRequestProperty("Content-Type", inContentType + "; charset=" + enc);
					} 
					else if (isInJson || isInXml) {
						conn.setRequestProperty("Content-Type", "application/"+ inContentType + "; charset=" + enc);
					}
				}

				String payload = "";
				
				if(isInJson)
				{
					Transformer tf = this.transformerFactory.getTransformer(inContentType);
					StringWriter sw = new StringWriter();
					tf.setDefaultEncoding(enc);
					tf.transform(input, sw);
					payload = sw.toString();
				}
				else if (isInXml) 
				{
					// The flag is copied onto input and also passed on, so the built XML omits the
					// <?xml ...?> declaration.
					boolean isSkipXmlPI = false;
					String skipXmlPI = getProperty("skip.xml-pi");
					if("true".equals(skipXmlPI))
					{
						input.setProperty("skip.xml-pi", "true");
						isSkipXmlPI = true;
					}
					
					// Uses the processor's schema, not the input's; one XPath on any input block
					// or field selects the XPath-based builder.
					IOSchema schema = this.getIOSchema();
					Block[] blocks = schema.getInputBlocks();
					boolean useXpath = false;
					for(Block block:blocks)
					{
						if(StringUtil.hasLength(block.getXpathExpression()))
						{
							useXpath = true;
							break;
						}
						for (Field field:block.getFields())
						{
							if(StringUtil.hasLength(field.getXpathExpression()))
							{
								useXpath = true;
								break;
							}
						}
						
						if(useXpath) break;
					}
					
					if(useXpath)
					{
						XmlDataSet xds = transformXmlDataSet(input, this.getIOSchema(), enc, isSkipXmlPI);
						payload = xds.toString(false,"",false);
					}
					else
					{
						Transformer tf = this.transformerFactory.getTransformer("xml");
						StringWriter sw = new StringWriter();
						tf.setDefaultEncoding(enc);
						tf.transform(input, sw);
						payload = sw.toString();
					}
				}
				// x-www-form-urlencoded 이면 위에서 urlencode된  form data가 있으므로 그걸 사용함
				else
				{
					// Form data from getParameter, already encoded when inContentType is exactly
					// "x-www-form-urlencoded".
					if(StringUtil.hasText(param))
						payload = param;
				}
				
				// An empty payload writes nothing to the body; otherwise the text is sent as bytes
				// in enc.
				if(StringUtil.hasLength(payload))
				{
					
					Logger.dummy.println(payload);
					
					if(isInJson)
						Logger.packet.println("JSON INPUT PAYLOAD :\n" + payload);
					else
						Logger.packet.println("REQUEST PAYLOAD :\n" + payload);
					
					OutputStream os = null;
					try {
						os = conn.getOutputStream();
						os.write(payload.getBytes(enc));
						os.flush();
					} finally {
						StreamUtil.closeStream(os);
					}
				}
			}
			
			// REQUEST 전용 커넥션인가: 요청을 보내고(응답 코드를 읽고) 끝낸다
			if (this.getIOSchema().getOutputBlocks().length == 0)
			{
				if(httpConn != null)
					httpConn.getResponseCode();
				return;
			}
			
			//RESPONSE ---------------------------------------------------------------------
			// 하나의 출력 필드로 결과 받음(LIST없음)
			
			String respTextFieldNm = getProperty(
					PROPERTY_NAME_HTTP_RESPONSE_TEXT_FIELD, input);
			boolean isRespTextFieldNm = StringUtil.hasText(respTextFieldNm);
			
			String transformMode = getProperty(
					PROPERTY_NAME_HTTP_RESPONSE_TRANSFORM_MODE, input);

			// Reading the header map also completes the request if it has not been sent yet.
			Map<String, List<String>> map = conn.getHeaderFields();
			OutputStream redirectOutputStream = null;
			// In bypass mode the servlet response stored in the thread session receives every
			// header except Set-Cookie (the last value of a repeated header) and the raw body, and
			// no output fields are set. Without a stored response, parsing proceeds as usual.
			if("bypass".equals(transformMode))
			{
				HttpServletResponse bypassResponse = (HttpServletResponse)ThreadSession.getInstance().getAttribute("ID:response");
				if(bypassResponse != null)
				{
					for (Map.Entry<String, List<String>> entry : map.entrySet())
					{
						String headerKey = entry.getKey();
						String headerValue = conn.getHeaderField(entry.getKey());
				        if(!"Set-Cookie".equals(headerKey))
				        {
				        	bypassResponse.setHeader(headerKey, headerValue);
				        }
				    }
					
					redirectOutputStream = bypassResponse.getOutputStream();
				}
			}
			else if("hybrid".equals(transformMode))
			{
				// In hybrid mode each response header is also kept as an output property named
				// "http." plus the header name.
				for (Map.Entry<String, List<String>> entry : map.entrySet())
				{
			    	output.setProperty("http." + entry.getKey(), conn.getHeaderField(entry.getKey()));
			    }
			}

			BufferedReader breader = null;
			InputStream is = null;

			try {
				is = conn.getInputStream();
				if(redirectOutputStream != null)
				{
					StreamUtil.copy(is, redirectOutputStream);
				}
				else if (isRespTextFieldNm) {
					breader = new BufferedReader(new InputStreamReader(is, enc));
					StringBuilder buf = new StringBuilder();
					String inputLine;
					while ((inputLine = breader.readLine()) != null) {
						buf.append(inputLine).append("\n");
					}

					String resultTxt = buf.toString();
					output.put(respTextFieldNm, resultTxt);
					if("hybrid".equals(transformMode))
					{
						input.setProperty("origin.result", resultTxt);
						output.setProperty("raw.content", resultTxt);
					}
				} else if (isOutKeyVal) {
					breader = new BufferedReader(new InputStreamReader(is, enc));
					StringBuilder buf = new StringBuilder();
					String inputLine;
					while ((inputLine = breader.readLine()) != null) {
						buf.append(inputLine).append("\n");
					}

					String resultTxt = buf.toString();
					String[] paramData = resultTxt.split("&");
					for (int i = 0; i < paramData.length; i++) {
						String dataT = paramData[i];
						String[] data = dataT.split("=");
						if (data.length > 1)
							output.add(data[0], data[1]); // 여러개 받을 수 있도록 처리
					}
					if("hybrid".equals(transformMode))
					{
						input.setProperty("origin.result", resultTxt);
						output.setProperty("raw.content", resultTxt);
					}
				} else if (isOutJson) { // JSON 응답 결과를 괄호로 감싸서 보내는 경우가 있음
					breader = new BufferedReader(new InputStreamReader(is, enc));
					StringBuilder buf = new StringBuilder();
					String inputLine;
					while ((inputLine = breader.readLine()) != null) {
						buf.append(inputLine);
					}
					String jsonText = buf.toString().trim();
					
					if(jsonText.startsWith("("))
						jsonText = jsonText.substring(1, jsonText.length() -1);
					
					Transformer tf = this.transformerFactory.getTransformer("json");
					tf.transform(output, new StringReader(jsonText));
					if("hybrid".equals(transformMode))
					{
						input.setProperty("origin.result", jsonText);
						output.setProperty("raw.content", jsonText);
					}
				} 
				else {
					// Namespace-aware parsing is on unless the property is exactly "false".
					boolean xmlNameSpaceAware = !"false".equals(getProperty(
							PROPERTY_NAME_XML_NAMESPACE_AWARE, input));
					
					Document outDoc = DocBuilder.getDocument(is, xmlNameSpaceAware);
					
					// An XmlDataSet output takes the parsed document directly; any other output is
					// filled field by field through the output schema's XPaths.
					if(output instanceof XmlDataSet)
					{
						XmlDataSet xmlDs = (XmlDataSet)output;
						xmlDs.setDocument(outDoc);
					}
					else
					{
						XmlDataSet xmlDs = new XmlDataSet(outDoc);
						xmlDs.setProperties(this.getProcessProperties());
						transDataSet(xmlDs, output, output.getIOSchema());
					}

					// Hybrid mode re-serializes the parsed DOM and keeps that text as the raw
					// content.
					if("hybrid".equals(transformMode))
					{
						StringWriter w = new StringWriter();
						DOMWriter writer = new DOMWriter(w);
						writer.print(outDoc);
						String result = w.toString();
						input.setProperty("origin.result", result);
						output.setProperty("raw.content", result);
					}
				}
			} finally {
				// Both closes run even when parsing throws; the outer finally then releases the
				// connection.
				StreamUtil.closeStream(is);
				StreamUtil.closeStream(breader);
			}
		} finally {
			if(httpConn != null)
				httpConn.disconnect();
		}
	}

	/**
	 * Fills ds from each output block. A block XPath makes each matching node row k, with field
	 * XPaths evaluated relative to that node; without one, each field XPath runs on the whole
	 * document and its k-th match goes to row k. Fields without an XPath stay empty. Example:
	 * block "/r/item" matching 3 nodes with field "name" writes rows 0 to 2.
	 */
	private void transDataSet(XmlDataSet xmlDs, DataSet ds, IOSchema schema) throws XPathExpressionException
	{
		Block[] blocks = schema.getOutputBlocks();
		for (int i = 0; i < blocks.length; i++) 
		{
			Field[] fields = blocks[i].getFields();
			String blockXpath = blocks[i].getXpathExpression();
			
			if(blockXpath != null)
			{
				NodeList nodeList = xmlDs.getSearchNodeList(blockXpath);
				for(int k = 0; k< nodeList.getLength(); k++)
				{
					Node selNode = nodeList.item(k);
					for (int j = 0; j < fields.length; j++) 
					{
						Field f = fields[j];
						String xpath = f.getXpathExpression();
						
						if (xpath != null) 
						{
							String val = xmlDs.getNodeValue(selNode, xpath);
							ds.put(f.getName(), val, k);
						}
					}
				}
			}
			else
			{
				for (int j = 0; j < fields.length; j++) 
				{
					Field f = fields[j];
					String xpath = f.getXpathExpression();
					Logger.debug.println(LOG_ID + "xpath=" + xpath);
					if (xpath != null) 
					{
						int dataCount = xmlDs.getCount(xpath);
						for(int k = 0; k< dataCount; k++)
							ds.put(f.getName(), xmlDs.get(xpath,k), k);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the request XML from the input blocks, starting with an XML declaration in the given
	 * encoding unless isSkipXmlPI is set. Unless use-xpath-model is "xml", a block without an
	 * XPath defaults to "/result/<block name>" and a field without one to its own name, so every
	 * block takes the repeating path. The row count comes from the block's first field; row b adds
	 * the block node, then its fields at blockXpath[b+1]/field, since XPath positions start at 1.
	 * Example: block "order" with 2 rows and field "id" yields /result/order[1]/id and
	 * /result/order[2]/id.
	 */
	private XmlDataSet transformXmlDataSet(DataSet input, IOSchema schema, String encoding, boolean isSkipXmlPI) throws SAXException, IOException {

		XmlDataSet inputXmlDs = null;
		if(isSkipXmlPI)
		{
			inputXmlDs = new XmlDataSet();
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version='1.0' encoding='" + encoding + "'?>");
			inputXmlDs = new XmlDataSet(buf);
		}
		
		boolean forceUseXpath = "xml".equals(this.getProperty(PROPERTY_NAME_USE_XPATH_MODEL));
		
		// 상위 namespace를 데이터영역에 만들것이가?
		if(!"true".equals(this.getProperty("skip.request-namespace")))
			inputXmlDs.setProperties(this.getProcessProperties());

		Block[] blocks = schema.getInputBlocks();
		for (int i = 0; i < blocks.length; i++) {
			String blockXpath = blocks[i].getXpathExpression();
			if(!forceUseXpath && blockXpath == null)
			{
				blockXpath = "/result/" + blocks[i].getName();
			}
			
			if(blockXpath != null)
			{
				Field firstField = blocks[i].getFields()[0];
				int blockDataSize = input.getCount(firstField.getName());
				for(int b = 0; b < blockDataSize; b++)
				{
					inputXmlDs.add(blockXpath, null);

					Field[] fields = blocks[i].getFields();
					for (int j = 0; j < fields.length; j++) 
					{
						String xpathInfo = fields[j].getXpathExpression();
						if(!forceUseXpath && xpathInfo == null)
						{
							xpathInfo = fields[j].getName();
						}
						
						if (xpathInfo != null) 
						{
							String keyName = fields[j].getName();
							String val = input.getText(keyName, b);
							inputXmlDs.add(blockXpath + "[" + (b+1) + "]" + "/" + xpathInfo, val);
						}
					}
				}
			}
			else
			{
				// Reached only in the forced XPath model for a block without an XPath: each field
				// with an XPath is written once, from the input's single value.
				Field[] fields = blocks[i].getFields();
				for (int j = 0; j < fields.length; j++) 
				{
					String xpathInfo = fields[j].getXpathExpression();
					if (xpathInfo != null) 
					{
						String keyName = fields[j].getName();
						String val = input.getText(keyName);
						inputXmlDs.put(xpathInfo, val);
					}
				}
			}
		}
		return inputXmlDs;
	}

	// http SSL 무시코드
	public static class DefaultTrustManager implements X509TrustManager 
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
		}

		public X509Certificate[] getAcceptedIssuers() 
		{
			return null;
		}
	}
}
