/*
 * Runs transactions on a remote server over HTTP with Java serialization. Each execute call opens
 * its own HttpURLConnection, writes the input as one object, reads one object back and
 * disconnects, so an interaction keeps no state between calls. The three-argument execute reuses
 * the two-argument one. The transaction methods and the base connection come unchanged from
 * ProcessConnection, whose transaction methods do nothing.
 */
package corelogic.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A connection to another BLD server at a URL: the bldServerUrl, or the spec's "corelogic.server.url".
 * Its interaction posts the serialized input DataSet to &lt;url&gt;/process/&lt;trcode&gt;.obj and reads
 * back the output DataSet, or the ResourceException thrown there. Transactions are the other server's.
 */
public class HttpObjectConnection extends ProcessConnection {
    private static final String LOG_ID = "<f:HttpObjectConnection> ";
    private String serverUrl;

    public HttpObjectConnection(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public HttpObjectConnection(ConnectionSpec spec) {
        this(spec.getProperty("corelogic.server.url"));
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
        return new HttpObjectInteraction();
    }

    private class HttpObjectInteraction implements Interaction {

        @Override
        public DataSet execute(String trcode, DataSet input) throws ResourceException {
            HttpURLConnection conn = null;
            ObjectInputStream ois = null;
            try {
                // For serverUrl S and trcode T01 the request goes to S/process/T01.obj.
                String urlTxt = serverUrl + "/process/" + trcode + ".obj";
                Logger.debug.println(LOG_ID + "execute " + urlTxt);
                conn = (HttpURLConnection) new URL(urlTxt).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(conn.getOutputStream()));
                oos.writeObject(input);
                // Closing flushes the buffered stream, so the whole serialized input is sent
                // before the response is requested.
                oos.close();

                ois = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));
                Object result = ois.readObject();
                // The server can answer with a serialized ResourceException in place of a DataSet,
                // and it is rethrown here as the caller's failure.
                if (result instanceof ResourceException) {
                    throw (ResourceException) result;
                }
                return (DataSet) result;
            } catch (IOException ioe) {
                // Connect and stream failures are wrapped with the server URL, including an HTTP
                // error status raised when the response stream is opened.
                throw new ResourceException("http object error " + serverUrl, ioe);
            } catch (ClassNotFoundException cnfe) {
                // Raised when the response holds a class this program cannot load.
                throw new ResourceException("ClassNotFoundException", cnfe);
            } finally {
                StreamUtil.closeStream(ois);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void execute(String trcode, DataSet input, DataSet output) throws ResourceException {
            // Copies the remote result into the caller's output.
            output.copy(execute(trcode, input));
        }

        @Override
        public Connection getConnection() {
            return HttpObjectConnection.this;
        }

        @Override
        public void close() throws ResourceException {
        }
    }
}
