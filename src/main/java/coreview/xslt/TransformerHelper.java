package coreview.xslt;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs an XSLT, found as a web resource of the servlet context, over a source.
 */
public class TransformerHelper {

    /**
     * Shared by all callers and keyed by resolved URL; Templates may be used from several threads
     * at once.
     */
    private static final Map<String, Templates> cache = new ConcurrentHashMap<String, Templates>();

    /**
     * Transforms src with the stylesheet xslName (a context path such as "/WEB-INF/xsl/a.xsl") into
     * out; with useCache the compiled stylesheet is kept for later calls.
     */
    public static void trans(ServletContext ctx, String xslName, Source src, OutputStream out, boolean useCache)
            throws Exception {
        URL url = ctx.getResource(xslName);
        if (url == null) {
            throw new FileNotFoundException(xslName);
        }
        // The resolved URL, not xslName, is the key, so the same name in another context is
        // compiled separately.
        String key = url.toString();
        Templates templates = useCache ? cache.get(key) : null;
        if (templates == null) {
            InputStream is = url.openStream();
            try {
                // The URL as system id lets xsl:include and xsl:import resolve relative to the
                // stylesheet.
                templates = TransformerFactory.newInstance().newTemplates(new StreamSource(is, key));
            } finally {
                is.close();
            }
            // Two callers may compile the same stylesheet at once; the later put wins and both
            // results are usable.
            if (useCache) {
                cache.put(key, templates);
            }
        }
        // A fresh Transformer per call, since a Transformer must not be shared between threads.
        templates.newTransformer().transform(src, new StreamResult(out));
    }
}
