/*
 * Keeps one parsed config.xml as a process-wide instance. init parses the file and publishes every
 * property into the CoreApplication attributes, lookup serves other elements of the same tree as
 * Config copies, and runSelectJob reparses the file when its modification time differs from the
 * one recorded. instance and root are volatile, and load and lookup both lock the instance, so a
 * reload and a lookup never walk the tree at the same time.
 */
package fenlevex;

import fenlevex.pool.Selector;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The framework settings: the config.xml named by the attribute FENLEVEX_CONFIG_FILE. init copies
 * /properties/property (name, value, optional DynamicConfigProperty class) into the CoreApplication
 * attributes. As a Selector it reloads the file when it changes.
 */
public class Configuration implements Selector {

    /**
     * runSelectJob returns this after every check while this object is still the current instance.
     */
    private static final long CHECK_INTERVAL = 5000L;

    /**
     * Group 1 is the name, which cannot contain a closing brace; "${user.home}/logs" yields
     * user.home.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    private static volatile Configuration instance;

    private final CoreApplication app;

    private final File file;

    private final String configDirPath;

    private final String workDirPath;

    private long lastModified;

    private volatile Element root;

    /**
     * A missing FENLEVEX_CONFIG_FILE attribute makes new File throw NullPointerException, and a
     * parse error propagates, so init then leaves instance unchanged.
     */
    private Configuration(CoreApplication app) throws IOException, SAXException {
        this.app = app;
        this.file = new File(app.getAttributeText(CoreApplication.FENLEVEX_CONFIG_FILE));
        this.configDirPath = app.getAttributeText(CoreApplication.FENLEVEX_CONFIG_HOME);
        this.workDirPath = app.getAttributeText(CoreApplication.FENLEVEX_WORK_HOME);
        load();
    }

    /**
     * Replacing instance makes any earlier object's runSelectJob return -1 from then on.
     */
    public static synchronized Configuration init(CoreApplication app) throws IOException, SAXException {
        instance = new Configuration(app);
        return instance;
    }

    public static Configuration getInstance() {
        return instance;
    }

    /**
     * After this, lookup returns empty Configs and getSystemValue resolves placeholders from
     * system properties only.
     */
    public static synchronized void close() {
        instance = null;
    }

    private synchronized void load() throws IOException, SAXException {
        // The time is recorded before parsing, so a change made during the parse still differs on
        // the next check and triggers another load.
        lastModified = file.lastModified();
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        NodeList props;
        try {
            // The path is relative to the root element, so only property elements inside a
            // properties child of the root are read.
            props = (NodeList) XPathFactory.newInstance().newXPath().evaluate("properties/property", root, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IOException(e);
        }
        for (int i = 0; i < props.getLength(); i++) {
            Config prop = new Config((Element) props.item(i));
            String name = prop.getString("name");
            // The value is the value attribute or a <value> child; without either, it is the
            // element's whole text.
            String value = prop.getString("value", prop.getText());
            String className = prop.getString("class");
            if (className == null || className.length() == 0) {
                // Only plain properties get ${...} placeholders resolved; a dynamic property
                // receives its text unchanged.
                app.setAttribute(name, getSystemValue(value, app));
                continue;
            }
            try {
                DynamicConfigProperty dynamic = (DynamicConfigProperty) Class.forName(className).getDeclaredConstructor()
                        .newInstance();
                dynamic.setValue(value);
                app.setAttribute(name, dynamic);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // This aborts the load part way: attributes set by earlier properties and the new
                // root stay in place.
                throw new SAXException("property " + name + ": " + className + " is not a DynamicConfigProperty", e);
            }
        }
    }

    /** The element at xpath below the root element, or an empty Config when there is none. */
    public static Config lookup(String xpath) {
        Configuration conf = instance;
        if (conf == null || xpath == null) {
            return new Config(null);
        }
        // Stripping the slash keeps the path relative to the root element, so "/db/pool" finds
        // db/pool beneath the root.
        String path = xpath.startsWith("/") ? xpath.substring(1) : xpath;
        try {
            // a DOM tree is not safe for concurrent reads, so lookups take turns
            synchronized (conf) {
                Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(path, conf.root, XPathConstants.NODE);
                // A result that is an attribute or text node, rather than an element, gives an
                // empty Config.
                return new Config(node instanceof Element ? (Element) node : null);
            }
        } catch (Exception e) {
            return new Config(null);
        }
    }

    /** Replaces each ${NAME} by the system property or framework attribute NAME; others stay as written. */
    public static String getSystemValue(String value) {
        Configuration conf = instance;
        return getSystemValue(value, conf == null ? null : conf.app);
    }

    private static String getSystemValue(String value, CoreApplication app) {
        if (value == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            // A system property wins over an attribute of the same name; "${A}-x" with neither set
            // stays "${A}-x".
            String val = System.getProperty(m.group(1));
            if (val == null && app != null) {
                val = app.getAttributeText(m.group(1));
            }
            // quoteReplacement keeps any $ or \ in the value literal instead of reading them as
            // group references.
            m.appendReplacement(buf, Matcher.quoteReplacement(val == null ? m.group() : val));
        }
        m.appendTail(buf);
        return buf.toString();
    }

    public String getConfigDirPath() {
        return configDirPath;
    }

    public String getConfigFilePath() {
        return file.getPath();
    }

    public String getWorkDirPath() {
        return workDirPath;
    }

    public String getTargetEncoding() {
        // DOM getAttribute returns an empty string for a missing attribute, which selects the
        // UTF-8 default.
        String encoding = root.getAttribute("targetEncoding");
        return encoding.length() == 0 ? "UTF-8" : encoding;
    }

    @Override
    public long runSelectJob() throws InterruptedException {
        // An instance replaced by init or cleared by close stops checking and returns -1.
        if (instance != this) {
            return -1L;
        }
        // Any difference triggers a reload, including an older timestamp or a deleted file, whose
        // time reads as 0.
        if (file.lastModified() != lastModified) {
            try {
                load();
                fenlevex.log.Logger.sys.println("<f:Configuration> reloaded " + file);
            } catch (Exception e) {
                // load has already recorded the new time, so a broken file is not parsed again
                // until it changes again.
                fenlevex.log.Logger.warn.println("<f:Configuration> reload error " + file, e);
            }
        }
        return CHECK_INTERVAL;
    }
}
