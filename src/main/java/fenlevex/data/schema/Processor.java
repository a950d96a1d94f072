package fenlevex.data.schema;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.pool.cache.CacheManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Base of the adapters' processors: runs a BLD's input into its output through executeAll, with
 * the BLD's processor properties, then the BLD's JavaScript, if it has one. Itself, it is the
 * default processor of adapters with no work of their own (java).
 */
public class Processor implements Cloneable {
    /** Finds the JavaScript engine factory once; each run gets a new engine from it. */
    private static final ScriptEngineManager SCRIPT_ENGINES = new ScriptEngineManager(Processor.class.getClassLoader());

    private Properties processProperties = new Properties();
    private Map<String, Object> attributes = new HashMap<>();
    private IOSchema ioSchema;
    private String resetCacheTrName;
    private CacheManager cacheManager;
    private String javaScriptCode;
    private String classFilePath;

    public Processor() {
    }

    /** The processor's own work: none here; the adapters' processors and compiled Java scripts override it. */
    protected void executeAll(DataSet input, DataSet output) throws Exception {
    }

    /**
     * Runs executeAll, then the JavaScript set, with input, output and processor (this) bound; a
     * failure other than ResourceException comes out wrapped in one.
     */
    public void execute(DataSet input, DataSet output) throws ResourceException {
        try {
            executeAll(input, output);
            // The script runs after executeAll, so it sees the output executeAll filled.
            if (javaScriptCode != null) {
                // A new engine for each run, so the bindings of one run never carry into the next.
                ScriptEngine engine = SCRIPT_ENGINES.getEngineByName("javascript");
                engine.put("input", input);
                engine.put("output", output);
                engine.put("processor", this);
                engine.eval(javaScriptCode);
            }
        } catch (ResourceException re) {
            // Rethrown as it is, so a ResourceException is never wrapped twice.
            throw re;
        } catch (Exception e) {
            throw new ResourceException(e);
        }
    }

    /** Called by SmartFileProcessor with each row read; subclasses override it. */
    protected void readOneRowDataSet(int seq, DataSet rowDataSet, DataSet output) throws Exception {
    }

    public String getProperty(String key) {
        return processProperties.getProperty(key);
    }

    /** The input data set's property, else the processor's. */
    public String getProperty(String key, DataSet input) {
        // An input value wins, even when the processor has the same key; a null input, or a key it
        // lacks, falls back to the processor's properties.
        String val = input == null ? null : input.getProperty(key);
        return val != null ? val : getProperty(key);
    }

    public void setProperty(String key, String value) {
        processProperties.setProperty(key, value);
    }

    /** The live processor properties, never null. */
    public Properties getProcessProperties() {
        // Both getters return the same object, so a change through either shows in getProperty.
        return processProperties;
    }

    public Properties getProperties() {
        return processProperties;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public IOSchema getIOSchema() {
        return ioSchema;
    }

    void setIOSchema(IOSchema schema) {
        this.ioSchema = schema;
    }

    /** Name of the cache group whose caches are reset after a successful run, or null. */
    public String getResetCacheTrName() {
        return resetCacheTrName;
    }

    public void setResetCacheTrName(String name) {
        this.resetCacheTrName = name;
    }

    /** The cache that answers a repeated input, or null. */
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setJavaScriptCode(String code) {
        this.javaScriptCode = code;
    }

    /** The BLD modify time a compiled script subclass was made for; -1 for other processors. */
    public long getCheckTime() {
        return -1;
    }

    public void setClassFilePath(String path) {
        this.classFilePath = path;
    }

    /**
     * A copy of this processor, the fields of its class included (an adapter's processor factory may
     * have set some), with its own properties and attributes.
     */
    Processor newProcessor() {
        try {
            // clone copies fields shallowly; properties and attributes get their own copies, while
            // ioSchema, cacheManager and the script stay shared with this processor.
            Processor p = (Processor) clone();
            p.processProperties = (Properties) processProperties.clone();
            p.attributes = new HashMap<>(attributes);
            return p;
        } catch (CloneNotSupportedException e) {
            // Processor implements Cloneable, so clone does not throw this here; it is made
            // unchecked so callers need no handler.
            throw new IllegalStateException(e);
        }
    }
}
