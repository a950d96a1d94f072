/*
 * Caches one BusinessLogicContext per BLD name and rebuilds it when the file's modification time
 * no longer equals the time recorded at load. A lookup first checks the concurrent map without
 * locking; on a miss or a stale entry it locks the factory, checks again, then loads and stores
 * the context. initialize must run first with the adapter registry, or every load fails, and both
 * initialize and close drop all cached contexts.
 */
package corelogic.spi.management;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.IOSchema;
import fenlevex.log.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads each BLD from BLD_ROOT_DIRECTORY/&lt;name&gt;.xml into a BusinessLogicContext, and loads it
 * again when the file's modification time changes.
 */
public class BLContextFactory {
    private static final BLContextFactory instance = new BLContextFactory();
    private AdapterManagementService adapterService;
    private Map<String, BusinessLogicContext> contextMap = new ConcurrentHashMap<String, BusinessLogicContext>();
    private int maxConcurrentRequest = Integer.MAX_VALUE;

    private BLContextFactory() {
    }

    public static BLContextFactory getInstance() {
        return instance;
    }

    /** Keeps the adapter registry; /resource/corelogic/@maxConcurrentRequest limits running BLDs. */
    public void initialize(AdapterManagementService svc) {
        this.adapterService = svc;
        this.maxConcurrentRequest = Configuration.lookup("/resource/corelogic").getInt("maxConcurrentRequest", Integer.MAX_VALUE);
        contextMap.clear();
    }

    public void close() {
        contextMap.clear();
    }

    public int getMaxConcurrentRequest() {
        return maxConcurrentRequest;
    }

    public BusinessLogicContext getBusinessLogicContext(String bldName) {
        File f = new File(CoreApplication.getInstance().getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY) + "/" + bldName + ".xml");
        BusinessLogicContext ctx = contextMap.get(bldName);
        // Fast path without locking. File.lastModified gives 0 for a deleted file, which differs
        // from a time recorded at load, so the lookup falls through to the not-found check.
        if (ctx != null && ctx.getModifyTime() == f.lastModified()) {
            return ctx;
        }
        synchronized (this) {
            // Checked again under the lock so that threads racing on the same stale or missing
            // entry load the file only once.
            ctx = contextMap.get(bldName);
            if (ctx != null && ctx.getModifyTime() == f.lastModified()) {
                return ctx;
            }
            if (!f.isFile()) {
                throw new ResourceException("BLD not found: " + bldName + " (" + f.getPath() + ")");
            }
            if (adapterService == null) {
                throw new ResourceException(bldName + ": the adapter service is not started");
            }
            try {
                ctx = new BusinessLogicContext(bldName, f, adapterService);
            } catch (ResourceException re) {
                throw re;
            } catch (Exception e) {
                throw new ResourceException(bldName + ": BLD load error " + f.getPath(), e);
            }
            // The old context stays in the map until this put, so a failed reload leaves the stale
            // entry and the next call tries again.
            contextMap.put(bldName, ctx);
            Logger.info.println("<l:BLContextFactory> load " + bldName);
            return ctx;
        }
    }

    public IOSchema getIOSchema(String bldName) {
        return getBusinessLogicContext(bldName).getIOSchema();
    }
}
