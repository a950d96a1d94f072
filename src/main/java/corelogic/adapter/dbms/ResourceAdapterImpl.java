package corelogic.adapter.dbms;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

/**
 * The dbms adapter: its BLDs run their processor-info/sql/query on a pool of "/connectionPool",
 * named by the BLD property "datasource".
 */
public class ResourceAdapterImpl extends AbstractResourceAdapter implements ResourceAdapter {

    public ResourceAdapterImpl() {
        super();
        name = "dbms";
        // This factory puts each BLD's query into its processor.
        processorFactory = new ProcessorFactoryImpl();
    }

    @Override
    public String getProcessorClassName() {
        // The class is named as a string, so a rename of DbmsProcessor has to be repeated here.
        return "corelogic.adapter.dbms.DbmsProcessor";
    }

    @Override
    public void start() {
        Logger.info.println("<l:adapter> Dbms adapter start");
    }

    @Override
    public void stop() {
        Logger.info.println("<l:adapter> Dbms adapter stop");
    }
}
