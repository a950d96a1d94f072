/*
 * Registry and lifecycle service for resource adapters kept by name. Adapters come in through
 * regist or setAdapters, and lookups by an unknown name throw RuntimeException. start initializes
 * the BLContextFactory singleton with this service, starts each adapter and moves the inherited
 * status from 1 to 2. stop sets status to 3, stops each adapter, clears the map, closes the
 * factory and sets status to 0.
 */
package corelogic.spi.management;

import fenlevex.data.cci.ConnectionFactory;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.BusinessLogicService;
import fenlevex.util.CollectionFactory;

import corelogic.spi.adapter.ResourceAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AdapterManagementService extends AbstractService implements BusinessLogicService {    
    
    /**
     * Each key is an adapter name; regist keeps the names unique.
     */
    private Map<String, ResourceAdapter> adapterMap = CollectionFactory.getDefaultMap();
    
    public String getName() {
        return "businessLogicService";
    }
    
    public AdapterManagementService() { }
    
    /**
     * A duplicate name throws, and the adapter already registered stays in place.
     */
    public void regist(ResourceAdapter adapter) {
        if(adapterMap.get(adapter.getName()) != null) {
            throw new RuntimeException(adapter.getName() + " adapter is exist already");
        }    
        
        adapterMap.put(adapter.getName(), adapter);
        
        Logger.info.println("<l:AdapterManagementService> REGISTRATION : " + adapter.getName());
    }    
    
    /** Registers the adapters of the bean property "adapters", before the service starts. */
    public void setAdapters(List<ResourceAdapter> adapters) {
        for(ResourceAdapter adapter : adapters) {
            regist(adapter);
        }
    }
    
    public ResourceAdapter getResourceAdapter(String name) {
        ResourceAdapter adapter = adapterMap.get(name);
        
        if(adapter == null) {
            throw new RuntimeException(name + " adapter is not exist");
        }    
        
        return adapter;
    }    
           
    public ConnectionFactory getConnectionFactory(String name) {
        ResourceAdapter adapter = adapterMap.get(name);
        
        if(adapter == null) {
            throw new RuntimeException(name + " adapter is not exist");
        }    
        
        return adapter.getConnectionFactory();
    }    
    
    public ResourceAdapter[] getResourceAdapterArray() {
        Collection<ResourceAdapter> rac = adapterMap.values();
        // Returns a copied array, so later changes to the map do not alter it.
        return rac.toArray(new ResourceAdapter[rac.size()]);
    }
    
    public void start() throws Exception {
        status = 1;
        
        BLContextFactory mgr = BLContextFactory.getInstance();
        mgr.initialize(this);        
        
        Collection<ResourceAdapter> c = adapterMap.values();
         
        ResourceAdapter [] adapters = c.toArray(new ResourceAdapter[c.size()]);
        Logger.info.println("<l:AdapterManagementService> regist adapter count " + adapters.length);
        
        boolean isError = false;
        StringBuilder sb = new StringBuilder();
        
        // Iterates a copy of the map's values, taken just above.
        for(final ResourceAdapter adapter : adapters) {
            String adapterName = adapter.getName();
            
            Logger.info.println("<l:AdapterManagementService> START : " + adapter.getName());

            try {
                adapter.start();
            } catch(Throwable e) {
                sb.append(" ").append(adapterName);
                isError = true;
                Logger.err.println("<l:AdapterManagementService> FAIL : " + adapterName, e);
            }
        }       
        
        // Setting system property FENLEVEX_FORCE_START to "true" lets start finish despite failed
        // adapters; otherwise status stays 1 and the exception names them.
        if(isError && !"true".equals(System.getProperty("FENLEVEX_FORCE_START"))) {
            // With adapters a and b failing, the message reads "Resource adapter status is error.
            // a b".
            throw new IllegalStateException("Resource adapter status is error." + sb);        
        }    
        
        status = 2;        
    }            

    public void stop() throws Exception {
        status = 3;
        
        Collection<ResourceAdapter> c = adapterMap.values();
        
        ResourceAdapter[] adapters = c.toArray(new ResourceAdapter[c.size()]);
        
        for(ResourceAdapter adapter : adapters) {
            try {
                // Failures are printed and ignored, so every adapter still gets a stop call.
                adapter.stop();
            } catch(Exception e) {
                e.printStackTrace();
            }    
        }    
        
        // Once the map is cleared, the same names can be registered again.
        adapterMap.clear();
        
        BLContextFactory.getInstance().close();
        
        status = 0;
    }    
}
