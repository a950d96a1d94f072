/*
 * Each read opens its own HttpURLConnection, applies the stored headers and disconnects in a
 * finally block. getContentWhenSuccess checks the status before reading, while copy(OutputStream)
 * reads the body directly.
 */
package fenlevex.http;

import fenlevex.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a URL with a GET request and the headers set on it.
 */
public class URLReader {
    private URL url;
    /**
     * Insertion order is kept; setting a name again replaces its value but keeps its first
     * position.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();

    public URLReader(String url) throws IOException {
        // A malformed string fails here as MalformedURLException, an IOException.
        this.url = new URL(url);
    }

    public void setHeaderValue(String name, String value) {
        headers.put(name, value);
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        return conn;
    }

    /** The body in the charset when the status is 2xx, else null. */
    public String getContentWhenSuccess(String charset) throws IOException {
        HttpURLConnection conn = open();
        try {
            // Integer division keeps 200–299: 204/100 is 2 and reads on, 304/100 is 3 and returns
            // null.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(conn, out);
            // An unknown charset name throws UnsupportedEncodingException after the body is read.
            return out.toString(charset);
        } finally {
            conn.disconnect();
        }
    }

    /** Writes the body to out. */
    public void copy(OutputStream out) throws IOException {
        HttpURLConnection conn = open();
        try {
            // No status check here; for an error status getInputStream throws an IOException.
            copy(conn, out);
        } finally {
            conn.disconnect();
        }
    }

    private void copy(HttpURLConnection conn, OutputStream out) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            StreamUtil.copy(in, out);
        } finally {
            // The input stream is closed even when the copy fails; out stays open for the caller.
            StreamUtil.closeStream(in);
        }
    }
}
