package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for another BLD server (another program, not part of this one), which BaseConnectionFactory's
 * bldServerUrl and the external-service serverUrl of LocalInteraction point at. It starts a CoreApplication
 * from CONFIG (default: the shipped config.xml, whose external-service filter is off), takes BLD_FOLDER as
 * its BLD root and answers on 127.0.0.1:PORT (0: a free port, printed):
 *   GET  /check/&lt;bld&gt;.xml          the BLD file's lastModified (ms) as text, 404 when there is none;
 *   GET  /schema/&lt;bld&gt;.xml?type=http the BLD file;
 *   POST /process/&lt;trcode&gt;.obj       the posted serialized DataSet run through InteractionBean,
 *                                  answered by the serialized output DataSet or ResourceException.
 * Start: java -cp CLASSES:DEPENDENCIES -DFENLEVEX_WORK_HOME=target/bld-server stubs.BldServer PORT BLD_FOLDER [CONFIG]
 */
public class BldServer {

    public static void main(String[] args) throws Exception {
        String config = args.length > 2 ? args[2] : "src/main/webapp/WEB-INF/config/config.xml";
        CoreApplication app = CoreApplication.getInstance(new File(config).getAbsolutePath());
        app.startup();
        app.setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, new File(args[1]).getAbsolutePath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/check/", ex -> {
            File f = bldFile(ex, "/check/");
            reply(ex, f.isFile() ? 200 : 404, String.valueOf(f.lastModified()).getBytes());
        });
        server.createContext("/schema/", ex -> {
            File f = bldFile(ex, "/schema/");
            reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        });
        server.createContext("/process/", BldServer::process);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BldServer on 127.0.0.1:" + server.getAddress().getPort());
    }

    static File bldFile(HttpExchange ex, String prefix) {
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        return new File(CoreApplication.getInstance().getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY), path);
    }

    static void process(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String trcode = path.substring("/process/".length(), path.length() - ".obj".length());
        Object result;
        try (ObjectInputStream in = new ObjectInputStream(ex.getRequestBody())) {
            result = new InteractionBean().execute(trcode, (DataSet) in.readObject());
        } catch (ResourceException re) {
            result = re;
        } catch (Exception e) {
            result = new ResourceException(trcode + ": " + e);
        }
        byte[] body;
        try {
            body = serialize(result);
        } catch (IOException e) {
            // a value or a cause that cannot be serialized
            body = serialize(new ResourceException(trcode + ": " + result));
        }
        reply(ex, 200, body);
    }

    static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
            out.writeObject(obj);
        }
        return buf.toByteArray();
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
