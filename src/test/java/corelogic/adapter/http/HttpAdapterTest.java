/*
 * Tests the http and soap adapters against an HttpServer on a loopback ephemeral port. Setup
 * copies four BLD templates into a separate BLD root with PORT replaced by the real port, points
 * the application at that root and saves the port as an attribute; teardown puts the shipped root
 * back. The / handler reflects each request as XML, JSON or a SOAP answer so tests can assert what
 * the adapter sent, while /notify only records bodies. Further tests cover an unreachable port and
 * HTTPS with a self-signed certificate generated at run time.
 */
package corelogic.adapter.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** http and soap BLDs (src/test/resources/bld/http) against a loopback server that echoes each request. */
class HttpAdapterTest {
    static File root = new File("target/test-bld");
    static HttpServer server;
    static String shippedRoot;
    /**
     * Holds bodies posted to /notify. It is a thread-safe list because the server's handler thread
     * writes to it while the test thread reads it.
     */
    static List<String> notified = new CopyOnWriteArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes a free ephemeral port, and the real port is read back from the server
        // address below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", HttpAdapterTest::reply);
        server.createContext("/notify", ex -> {
            notified.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // Status 204 with length -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        new File(root, "http").mkdirs();
        for (String name : new String[] {"echo", "xpath", "soap", "notify"}) {
            String bld = Files.readString(new File("src/test/resources/bld/http/" + name + ".xml").toPath());
            Files.writeString(new File(root, "http/" + name + ".xml").toPath(), bld.replace("PORT", port));
        }
        CoreApplication app = TestApp.start();
        // The shipped root is saved before it is replaced, so restore can put it back.
        shippedRoot = app.getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY);
        app.setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, root.getAbsolutePath());
        // The unreachable-URL test expects the echo BLD's target port to follow this attribute.
        app.setAttribute("http.test.port", port);
    }

    @AfterAll
    static void restore() {
        TestApp.start().setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, shippedRoot);
        server.stop(0);
    }

    /** Echoes method, path, query, content type and body as XML (Accept: xml) or JSON; /soap answers getUser. */
    static void reply(HttpExchange ex) throws IOException {
        // The body is read first because both the SOAP regex and the echoed BODY value need it.
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String[] keys = {"METHOD", "PATH", "QUERY", "TYPE", "BODY"};
        // Null entries, such as the query of a request that has none, are echoed as the text null
        // through String.valueOf.
        String[] vals = {ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body};
        String out;
        if (vals[1].equals("/soap")) {
            // Pulls id and name out of the envelope. The answer upper-cases the name and returns
            // the SOAPAction header as action; for example, id 7 with a lower-case name comes back
            // as 7 with the name in capitals.
            Matcher m = Pattern.compile("<soapenv:Envelope .*<soapenv:Body><getUser><id>(.*)</id><name>(.*)</name></getUser></soapenv:Body></soapenv:Envelope>").matcher(body);
            m.matches();
            out = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><getUserResponse><id>" + m.group(1) + "</id><name>"
                + m.group(2).toUpperCase() + "</name><action>" + ex.getRequestHeaders().getFirst("SOAPAction") + "</action></getUserResponse></e:Body></e:Envelope>";
        } else if (String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("xml")) {
            out = "<echo>";
            for (int i = 0; i < keys.length; i++)
                out += "<" + keys[i] + ">" + String.valueOf(vals[i]).replace("&", "&amp;").replace("<", "&lt;") + "</" + keys[i] + ">";
            // The two fixed item elements are what the tests read back as V rows a and b.
            out += "<item v=\"a\"/><item v=\"b\"/></echo>";
        } else {
            out = "{";
            for (int i = 0; i < keys.length; i++)
                out += "\"" + keys[i] + "\":\"" + String.valueOf(vals[i]).replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
            out += "\"items\":[{\"v\":\"a\"},{\"v\":\"b\"}]}";
        }
        // The declared length is the UTF-8 byte count rather than the character count, so
        // multibyte text is framed correctly.
        byte[] bytes = out.getBytes(UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Sends ID 7 and NAME k m. A null method or input type leaves the BLD's own setting, and xml
     * also sets Accept so the server answers in XML.
     */
    static DataSet echo(String method, String inType, boolean xml) {
        DataSet in = new DataSet();
        in.put("ID", "7");
        in.put("NAME", "k m");
        if (method != null) in.setProperty("http.method", method);
        if (inType != null) in.setProperty("http.input.content.type", inType);
        in.setProperty("http.output.content.type", xml ? "xml" : "json");
        if (xml) in.setProperty("http.header.Accept", "application/xml");
        return new InteractionBean().execute("http/echo", in);
    }

    @Test
    void getAndFormPostFillUrlPlaceholdersAndReadJson() {
        DataSet out = echo(null, null, false);
        assertEquals("GET", out.getText("METHOD"));
        // ID fills the URL placeholder, giving /echo/7, and the fields also go out as a
        // form-encoded query in which the space becomes +.
        assertEquals("/echo/7", out.getText("PATH"));
        assertEquals("ID=7&NAME=k+m", out.getText("QUERY"));
        out = echo("POST", "x-www-form-urlencoded", false);
        assertEquals("POST", out.getText("METHOD"));
        assertEquals("application/x-www-form-urlencoded", out.getText("TYPE"));
        assertEquals("ID=7&NAME=k+m", out.getText("BODY"));
    }

    @Test
    void jsonAndXmlBodiesReadXmlResponseByXpath() {
        DataSet out = echo("POST", "json", true);
        assertEquals("application/json; charset=utf-8", out.getText("TYPE"));
        // A JSON body puts each field in an array with one element per row.
        assertEquals("{\"ID\":[\"7\"],\"NAME\":[\"k m\"]}", out.getText("BODY"));
        assertEquals("a", out.getText("V", 0));
        assertEquals("b", out.getText("V", 1));
        out = echo("POST", "xml", true);
        assertEquals("application/xml; charset=utf-8", out.getText("TYPE"));
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result><I><ID>7</ID><NAME>k m</NAME></I></result>", out.getText("BODY"));
    }

    @Test
    void requestOnlyBldSendsItsBodyOnce() {
        DataSet in = new DataSet();
        in.put("ID", "7");
        new InteractionBean().execute("http/notify", in);
        // An exact one-element list shows the body was sent only once, even though the reply
        // carried no body.
        assertEquals(List.of("{\"ID\":[\"7\"]}"), notified);
    }

    @Test
    void xpathModelXmlRequestAndJsonResponse() {
        DataSet in = new DataSet();
        in.put("ID", "7");
        in.put("NAME", "kim");
        DataSet out = new InteractionBean().execute("http/xpath", in);
        assertEquals("POST", out.getText("METHOD"));
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><result><I><id>7</id><name>kim</name></I></result>", out.getText("BODY"));
        assertEquals("b", out.getText("V", 1));
    }

    @Test
    void soapRequestFieldsAndResponseFields() {
        DataSet in = new DataSet();
        in.put("ID", "7");
        in.put("NAME", "kim");
        DataSet out = new InteractionBean().execute("http/soap", in);
        assertEquals("7", out.getText("ID"));
        // The capitalised NAME shows the value went through the server's upper-casing, and ACTION
        // shows the SOAPAction header the adapter sent.
        assertEquals("KIM", out.getText("NAME"));
        assertEquals("urn:getUser", out.getText("ACTION"));
    }

    @Test
    void unreachableUrlFails() throws Exception {
        // Binding port 0 and then closing the socket frees a port that nothing listens on, so the
        // connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        CoreApplication app = TestApp.start();
        String port = app.getAttributeText("http.test.port");
        app.setAttribute("http.test.port", String.valueOf(closed.getLocalPort()));
        try {
            assertInstanceOf(ConnectException.class, assertThrows(ResourceException.class, () -> echo(null, null, false)).getCause());
        } finally {
            // The real port goes back in finally so that later tests still reach the server.
            app.setAttribute("http.test.port", port);
        }
    }

    /** A self-signed cert for localhost: ssl.validation false keeps the JVM's trust and host checks; forced TLS leaves the JVM default alone. */
    @Test
    void httpsKeepsJvmChecksWithoutSslValidation() throws Exception {
        // Kept so the end of the test can check that the forced-TLS call did not replace the JVM
        // default context.
        SSLContext jvm = SSLContext.getDefault();
        File ks = new File(root, "localhost.p12");
        // keytool will not generate a key pair over an existing entry, so any store left from an
        // earlier run is removed first.
        ks.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(ks, "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents its certificate and does not ask clients
        // for one.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", HttpAdapterTest::reply);
        https.start();
        String port = String.valueOf(https.getAddress().getPort());
        Files.writeString(new File(root, "http/soaps.xml").toPath(), Files.readString(new File(root, "http/soap.xml").toPath())
            .replace("http://127.0.0.1:" + TestApp.start().getAttributeText("http.test.port"), "https://localhost:" + port));
        Function<String, DataSet> get = host -> {
            DataSet in = new DataSet();
            in.put("ID", "7");
            in.put("NAME", "kim");
            in.setProperty("http.url", "https://" + host + ":" + port + "/echo/7");
            in.setProperty("http.output.content.type", "json");
            in.setProperty("http.ssl.validation", "false");
            in.setProperty("soap.ssl.validation", "false");
            in.setProperty("http.ssl.force.tls", "TLSv1.2");
            // A null host runs the soaps BLD with its own URL; any other host runs echo with
            // http.url overridden.
            return new InteractionBean().execute(host == null ? "http/soaps" : "http/echo", in);
        };
        try {
            // Before the certificate is trusted, both calls fail the handshake, so ssl.validation
            // false does not switch off the trust check.
            assertInstanceOf(SSLHandshakeException.class, assertThrows(ResourceException.class, () -> get.apply("localhost")).getCause());
            assertInstanceOf(SSLHandshakeException.class, assertThrows(ResourceException.class, () -> get.apply(null)).getCause());
            // trusted by the JVM: the call runs, but not to a host the cert does not name
            System.setProperty("javax.net.ssl.trustStore", ks.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            assertEquals("/echo/7", get.apply("localhost").getText("PATH"));
            // Getting back the same default context object shows the forced TLS setting built its
            // own context.
            assertSame(jvm, SSLContext.getDefault());
            assertThrows(ResourceException.class, () -> get.apply("127.0.0.1"));
        } finally {
            // The properties are cleared so that later code in the same JVM does not pick up the
            // test store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
        }
    }
}
