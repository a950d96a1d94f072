/*
 * Mail resource adapter: the constructor fills the inherited name, processor factory and
 * connection factory fields, getProcessorClassName returns a fixed mail processor class name as a
 * string, and start and stop only write a log line.
 */
package corelogic.adapter.mail;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

public class ResourceAdapterImpl extends AbstractResourceAdapter 
                            implements ResourceAdapter{
    public ResourceAdapterImpl(){
        super();
        name = "mail";
        processorFactory = new ProcessorFactoryImpl();
        
        connectionFactory = new ConnectionFactoryImpl();
        
    }
    
    @Override
    public String getProcessorClassName(){
        return "corelogic.adapter.mail.MailProcessor";
    }
    
    @Override
    public void start(){
        Logger.info.println("<l:adapter> Mail adapter start");
    }
    
    @Override
    public void stop(){
        
        Logger.info.println("<l:adapter> Mail adapter stop");
    }
}
