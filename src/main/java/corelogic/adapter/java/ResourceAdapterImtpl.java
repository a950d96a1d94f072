/*
 * Java resource adapter: its constructor only sets the inherited name to "java", no factories are
 * assigned here, and start and stop do nothing but write a log line.
 */
package corelogic.adapter.java;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

public class ResourceAdapterImtpl extends AbstractResourceAdapter implements ResourceAdapter{

    public ResourceAdapterImtpl(){
        super();
        name = "java";
    }
    
    @Override
    public void start(){
        Logger.info.println("<l:adapter> Java adapter start");
    }
    
    @Override
    public void stop(){
        
        Logger.info.println("<l:adapter> Java adapter stop");
    }
}
