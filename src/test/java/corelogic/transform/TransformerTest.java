/*
 * Runs the BLD file/read-delimited once on a CSV written into the work directory and reuses that
 * output to check the json, xml, text and soap writers. The tests also read request bodies back
 * into input, write errors and generate an OpenAPI schema. The output DataSet is static, and the
 * writer test changes its properties along the way, so the order of the steps inside writesOutput
 * matters. Requests are dynamic proxies that hand the body to both getReader and getInputStream
 * and answer the server fields used to build URLs.
 */
package corelogic.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.IOSchema;
import fenlevex.xml.DocBuilder;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import corelogic.spi.management.BLContextFactory;
import corelogic.transform.impl.SoapTransformerImpl;
import corelogic.transform.schema.impl.OpenApiSchemaTransformer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/** The transformers as the program uses them, on the output of the shipped BLD file/read-delimited. */
class TransformerTest {
    static final String BLD = "file/read-delimited";
    static DataSet output;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        File dir = new File(TestApp.WORK_HOME, "file");
        dir.mkdirs();
        Files.writeString(new File(dir, "transform.csv").toPath(), "ID,NAME,AMOUNT\n1,Kim & Co,100\n2,Lee,200\n");
        // Built once before all tests; tests change its schema processor and properties, so the
        // removals in finally keep the defaults for the other tests.
        output = run(input("transform.csv"));
    }

    static DataSet input(String fileName) {
        DataSet in = new DataSet();
        in.put("fileName", fileName);
        return in;
    }

    static DataSet run(DataSet in) {
        return new InteractionBean().execute(BLD, in);
    }

    static String write(String type, DataSet ds) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.getInstance().getTransformer(type).transform(ds, w);
        return w.toString();
    }

    /**
     * The body is wrapped once for getReader and once for getInputStream, so a transformer may use
     * either, but each can be read only once; methods not in the map answer null.
     */
    static HttpServletRequest request(String body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
        ServletInputStream sin = new ServletInputStream() {
            public int read() { return in.read(); }
            // Finished once the byte stream has nothing left to read.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        Map<String, Object> answers = Map.of("getReader", new BufferedReader(new StringReader(body)), "getInputStream", sin,
                "getServerPort", 8080, "isSecure", false, "getScheme", "http", "getServerName", "localhost");
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> answers.get(m.getName()));
    }

    @Test
    void writesOutput() throws Exception {
        // By default each column becomes an array of its values across the rows.
        assertEquals("{\"ID\":[\"1\",\"2\"],\"NAME\":[\"Kim & Co\",\"Lee\"],\"AMOUNT\":[\"100\",\"200\"]}", write("json", output));
        output.getIOSchema().getProcessor().setProperty("use-xpath-model", "json");
        try {
            // xpath model: the first block is the document root
            assertEquals("{\"ID\":\"1\",\"NAME\":\"Kim & Co\",\"AMOUNT\":\"100\"}", write("json", output));
        } finally {
            // Removed in finally so that the default model holds for the rest of this test and for
            // the other tests.
            output.getIOSchema().getProcessor().getProcessProperties().remove("use-xpath-model");
        }
        String rows = "<O><ID>1</ID><NAME>Kim &amp; Co</NAME><AMOUNT>100</AMOUNT></O><O><ID>2</ID><NAME>Lee</NAME><AMOUNT>200</AMOUNT></O>";
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>" + rows + "</result>", write("xml", output));
        // These two properties stay set on output: the later XML and the soap stream below both
        // use the root element R.
        output.setProperty("skip.xml-pi", "true");
        output.setProperty("transform.xml.root-element-name", "R");
        assertEquals("<R>" + rows + "</R>", write("xml", output));
        // Rows come out as tab-separated lines; the platform line separator is normalised to \n
        // for the comparison.
        assertEquals("1\tKim & Co\t100\n2\tLee\t200", write("text", output).replace(System.lineSeparator(), "\n"));
        // two output blocks: the second block's rows start on lines of their own
        IOSchema two = new IOSchema("two", DocBuilder.getDocument(new ByteArrayInputStream(("<transaction><dataset type='output'>"
                + "<block name='A'><field name='X'/></block><block name='B'><field name='Y'/></block></dataset></transaction>").getBytes())).getDocumentElement());
        two.setProcessor(output.getIOSchema().createProcessor());
        DataSet blocks = new DataSet();
        blocks.setIOSchema(two, 1);
        blocks.add("X", "1");
        blocks.add("X", "2");
        blocks.add("Y", "3");
        // The two values of X fill block A and the value of Y fills block B, giving 1, 2 and 3,
        // each on its own line.
        assertEquals("1\n2\n3", write("text", blocks).replace(System.lineSeparator(), "\n"));
        String soap = write("soap", output);
        assertTrue(soap.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope"), soap);
        assertTrue(soap.contains("<soap:Body><dataset xmlns=") && soap.endsWith("<result>" + rows + "</result></dataset></soap:Body></soap:Envelope>"), soap);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ((SoapTransformerImpl) TransformerFactory.getInstance().getTransformer("soap")).transform(output, os);
        assertTrue(os.toString().endsWith("<soapenv:Body><R>" + rows + "</R></soapenv:Body></soapenv:Envelope>"), os.toString());
        // Passing a Reader to the text transformer is expected to throw a TransformerException.
        assertThrows(TransformerException.class, () -> TransformerFactory.getInstance().getTransformer("text").transform(output, new StringReader("")));
    }

    @Test
    void readsRequestBody() throws Exception {
        HttpRequestTransformer json = (HttpRequestTransformer) TransformerFactory.getInstance().getTransformer("json");
        // With start-row 2, Lee is the first NAME of the run.
        DataSet in = json.transform(BLD, request("{\"fileName\":\"transform.csv\",\"start-row\":2}"), null);
        assertEquals("Lee", run(in).getText("NAME"));
        // JSON that cannot be parsed yields null, while the soap reader below throws on XML that
        // cannot be parsed.
        assertEquals(null, json.transform(BLD, request("not json"), null));
        output.getIOSchema().getProcessor().setProperty("use-xpath-model", "json");
        try {
            // xpath model: the first block is the document root
            in = json.transform(BLD, request("{\"fileName\":\"transform.csv\",\"start-row\":2}"), null);
            assertEquals("Lee", run(in).getText("NAME"));
        } finally {
            output.getIOSchema().getProcessor().getProcessProperties().remove("use-xpath-model");
        }
        HttpRequestTransformer soap = (HttpRequestTransformer) TransformerFactory.getInstance().getTransformer("soap");
        in = soap.transform(BLD, request("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<run><dataset><I><fileName>transform.csv</fileName><start-row>2</start-row></I></dataset></run></soap:Body></soap:Envelope>"), null);
        assertEquals("Lee", run(in).getText("NAME"));
        assertThrows(TransformerException.class, () -> soap.transform(BLD, request("not xml"), null));
    }

    @Test
    void writesError() throws Exception {
        // No such file exists, so the run fails with a ResourceException; the < and > in the name
        // check escaping, left as they are in the JSON error and escaped in the SOAP fault.
        ResourceException e = assertThrows(ResourceException.class, () -> run(input("no<such>.csv")));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ((ErrorTransformer) TransformerFactory.getInstance().getTransformer("json")).transform(e, os);
        assertTrue(os.toString().startsWith("{\"error\":\"") && os.toString().contains("no<such>.csv"), os.toString());
        os.reset();
        ((ErrorTransformer) TransformerFactory.getInstance().getTransformer("soap")).transform(e, os);
        assertTrue(os.toString().contains("no&lt;such&gt;.csv"), os.toString());
        // the fault's faultcode and faultstring are unqualified and xsd is declared
        Node code = DocBuilder.getDocument(new ByteArrayInputStream(os.toByteArray()), true).getElementsByTagNameNS("*", "Fault").item(0).getFirstChild();
        assertEquals("faultcode soap:Server null", code.getNodeName() + " " + code.getTextContent() + " " + code.getNamespaceURI());
        assertEquals(null, code.getNextSibling().getNamespaceURI());
        assertEquals("http://www.w3.org/1999/XMLSchema", code.lookupNamespaceURI("xsd"));
    }

    @Test
    void openApiSchema() throws Exception {
        StringWriter w = new StringWriter();
        new OpenApiSchemaTransformer().transform(BLContextFactory.getInstance().getBusinessLogicContext(BLD), w, Map.of("HTTP_REQUEST", request("")));
        DocumentContext json = JsonPath.parse(w.toString());
        assertEquals("http://localhost:8080/api/process", json.read("$.servers[0].url"));
        assertEquals("", json.read("$.info.version"));
        assertEquals("read a delimited file", json.read("$.paths['/" + BLD + "'].post.summary"));
        // The requestBody is a $ref, and its last path segment names the component whose schema is
        // checked.
        String model = json.read("$.paths['/" + BLD + "'].post.requestBody.$ref");
        // start-row is typed as a 32-bit integer inside the items of I.
        assertEquals(Map.of("type", "integer", "format", "int32"),
                json.read("$.components.requestBodies." + model.substring(model.lastIndexOf('/') + 1)
                        + ".content['application/json'].schema.properties.I.items.properties.start-row"));
        assertEquals("integer", OpenApiSchemaTransformer.getTypeName(40));
    }
}
