package corelogic.adapter.file;

import fenlevex.Configuration;
import fenlevex.data.schema.Processor;
import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.IOSchemaContext;

/**
 * The file adapter: its BLDs read or write a file with SmartFileProcessor, which gets the
 * adapter's properties as its "adapter-properties" attribute.
 */
public class ResourceAdapterImpl extends AbstractResourceAdapter implements ResourceAdapter {
    /**
     * One instance is shared by every processor this adapter makes, so a later setRootDirectory is
     * also seen by processors made before it.
     */
    private AdapterProperties adapterProperties = new AdapterProperties();

    public ResourceAdapterImpl() {
        super();
        name = "file";
        // The attribute is set on every processor the factory returns, whether it was mapped or
        // newly made.
        processorFactory = new ProcessorFactoryImpl() {
            @Override
            protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
                Processor p = super.getProcessor(ctx, process);
                p.setAttribute("adapter-properties", adapterProperties);
                return p;
            }
        };
    }

    /** The folder relative file names are read from, ending in a separator; "${NAME}" is replaced as in config.xml. */
    public void setRootDirectory(String rootDirectory) {
        // The value is resolved once, here; a later change of the system value is not picked up.
        adapterProperties.setRootDirectory(Configuration.getSystemValue(rootDirectory));
    }

    @Override
    public String getProcessorClassName() {
        return SmartFileProcessor.class.getName();
    }

    @Override
    public void start() {
        Logger.info.println("<l:adapter> File adapter start " + adapterProperties.getRootDirectory());
    }
}
