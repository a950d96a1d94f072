/*
 * Turns one BLD file into its IO schema, adapter and configured processor, all inside the
 * constructor; any failing step throws, so a context only exists fully built. The settings
 * (transaction flag, user class name, properties, script) are stored before the adapter's
 * ProcessorFactory is asked for the processor, because the factory receives this object as its
 * IOSchemaContext. The processor then gets the BLD properties, an optional cache manager and reset
 * group, and is attached to the IO schema. createSimpleConnectionSpec later combines a base spec
 * with this BLD's datasource and transaction flag.
 */
package corelogic.spi.management;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.SimpleConnectionSpec;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.data.schema.ScriptContext;
import fenlevex.pool.cache.CacheManagerFactory;
import fenlevex.xml.DocBuilder;

import corelogic.spi.adapter.ResourceAdapter;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * One BLD read from its file:
 * <pre>
 * &lt;transaction xmlns="http://www.vendor.example/xml/bld" targetNamespace=""&gt;
 *   &lt;info&gt;&lt;name/&gt;&lt;description/&gt;&lt;author/&gt;&lt;/info&gt;
 *   &lt;processor-info type="adapter name" class="user processor class" transaction="true|false"&gt;
 *     &lt;property name="" value=""/&gt;
 *     &lt;script language="java|javascript"&gt;class body&lt;/script&gt;
 *     &lt;cache name="JCS region" group="reset group" maxnum="most entries" expireTime="ms"/&gt;  answers a repeated input
 *     &lt;reset-cache group="reset group"/&gt;  resets the group's caches after each run
 *   &lt;/processor-info&gt;
 *   &lt;dataset type="input"&gt;...&lt;/dataset&gt; &lt;dataset type="output"&gt;...&lt;/dataset&gt;
 * &lt;/transaction&gt;
 * </pre>
 * with its adapter, its IO schema and the processor the adapter's ProcessorFactory builds.
 */
public class BusinessLogicContext implements IOSchemaContext {
    private String name;
    private long modifyTime;
    private ResourceAdapter resourceAdapter;
    private IOSchema ioSchema;
    private Properties properties;
    private boolean transactionSupport;
    private String userDefinedProcessClassName;
    private ScriptContext scriptContext;
    private String targetNamespace;

    BusinessLogicContext(String name, File file, AdapterManagementService adapterService) throws Exception {
        this.name = name;
        // The time is taken before parsing, so an edit saved during the load gives a different
        // time at the next lookup and triggers a reload.
        this.modifyTime = file.lastModified();
        Element root = DocBuilder.getDocument(file).getDocumentElement();
        targetNamespace = root.getAttribute("targetNamespace"); // "" when not given (SOAP writes it as xmlns)
        ioSchema = new IOSchema(name, root);

        Element info = child(root, "processor-info");
        if (info == null) {
            throw new ResourceException(name + ": processor-info is missing");
        }
        String type = IOSchema.attr(info, "type");
        try {
            resourceAdapter = adapterService.getResourceAdapter(type);
        } catch (RuntimeException e) {
            throw new ResourceException(name + "'s adapter is not initialized: " + type, e);
        }
        // Only the exact text "true" turns transactions on; "TRUE", a missing attribute or any
        // other value leaves it false.
        transactionSupport = "true".equals(IOSchema.attr(info, "transaction"));
        userDefinedProcessClassName = IOSchema.attr(info, "class");
        properties = IOSchema.properties(info);
        Element script = child(info, "script");
        if (script != null) {
            // Every character other than an ASCII letter or digit becomes an underscore, e.g. the
            // BLD order-list/v2 gives the class bld.Bld_order_list_v2.
            String className = "bld.Bld_" + name.replaceAll("[^A-Za-z0-9]", "_");
            scriptContext = new ScriptContext(className, IOSchema.attr(script, "language"), script.getTextContent());
        }

        // This runs only after the fields above are set, because the factory reads the script, the
        // user class and the modification time through this object. A null result is refused.
        Processor process = resourceAdapter.getProcessorFactory().getProcessor(resourceAdapter, this);
        if (process == null) {
            throw new ResourceException(name + ": no processor for adapter " + type);
        }
        // The processor-info properties are copied onto the processor, one property at a time.
        for (String key : properties.stringPropertyNames()) {
            process.setProperty(key, properties.getProperty(key));
        }
        Element cache = child(info, "cache");
        if (cache != null) {
            // A missing maxnum or expireTime is passed as 0. A non-numeric value throws
            // NumberFormatException, which BLContextFactory wraps as a BLD load error.
            String maxnum = IOSchema.attr(cache, "maxnum"), expireTime = IOSchema.attr(cache, "expireTime");
            process.setCacheManager(CacheManagerFactory.getInstance().createCacheManager(IOSchema.attr(cache, "name"), IOSchema.attr(cache, "group"),
                    maxnum == null ? 0 : Integer.parseInt(maxnum), expireTime == null ? 0 : Long.parseLong(expireTime)));
        }
        Element resetCache = child(info, "reset-cache");
        if (resetCache != null) {
            process.setResetCacheTrName(IOSchema.attr(resetCache, "group"));
        }
        // Attached last, so the schema only ever receives a processor with all its settings
        // applied.
        ioSchema.setProcessor(process);
    }

    private static Element child(Element e, String localName) {
        List<Element> list = IOSchema.children(e, localName);
        // Only the first matching child counts; a second cache or script element, for example, is
        // ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    public String getName() {
        return name;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public ScriptContext getScriptContext() {
        return scriptContext;
    }

    public String getUserDefinedProcessClassName() {
        return userDefinedProcessClassName;
    }

    public IOSchema getIOSchema() {
        return ioSchema;
    }

    public ResourceAdapter getResourceAdapter() {
        return resourceAdapter;
    }

    public boolean isTransactionSupport() {
        return transactionSupport;
    }

    /** A BLD property: a processor-info property. */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    /** A new spec with the base spec's properties, the BLD's datasource and transaction support. */
    public SimpleConnectionSpec createSimpleConnectionSpec(ConnectionSpec base) {
        Properties props = new Properties();
        // Only a SimpleConnectionSpec base contributes its properties; any other spec type, or
        // null, starts from an empty set.
        if (base instanceof SimpleConnectionSpec) {
            for (Object key : ((SimpleConnectionSpec) base).keySet()) {
                props.setProperty(key.toString(), base.getProperty(key.toString()));
            }
        }
        String datasource = getProperty("datasource");
        // The BLD's datasource, when set, replaces any datasource taken from the base spec.
        if (datasource != null) {
            props.setProperty("datasource", datasource);
        }
        SimpleConnectionSpec spec = new SimpleConnectionSpec(props, transactionSupport);
        spec.setIOSchema(ioSchema);
        return spec;
    }
}
