package corelogic.spi.adapter;

import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.schema.Processor;

import corelogic.adapter.ProcessConnectionFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * Base of the resource adapters. Unless a subclass sets its own, the connection factory runs each
 * BLD's processor directly, and the processor factory gives the BLD's script or user-defined
 * processor class, else the adapter's processor class.
 */
public abstract class AbstractResourceAdapter implements ResourceAdapter {
    protected String name;
    protected ProcessorFactory processorFactory;
    protected ConnectionFactory connectionFactory;

    public AbstractResourceAdapter() {
        // By default, the processor AbstractProcessorFactory chose is returned unchanged; a
        // subclass can return another.
        processorFactory = new AbstractProcessorFactory() {
            @Override
            protected Processor getProcessor(IOSchemaContext ctx, Processor process) {
                return process;
            }
        };
        connectionFactory = new ProcessConnectionFactory();
    }

    public String getName() {
        return name;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public ProcessorFactory getProcessorFactory() {
        return processorFactory;
    }

    public String getProcessorClassName() {
        // The base Processor class, unless a subclass names its own.
        return Processor.class.getName();
    }

    /**
     * Does nothing by default; adapters with resources override start and stop.
     */
    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }
}
