package corelogic.adapter.soap;

import fenlevex.data.schema.Processor;

import corelogic.adapter.http.HttpResourceAdapter;
import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * Processor factory of the soap adapter: without a mapped processor it gives a new {@link SoapProcessor},
 * and hands a SoapProcessor the adapter whose timeouts it uses.
 */
public class ProcessorFactoryImpl extends AbstractProcessorFactory {

    @Override
    protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
        if (process == null)
            process = new SoapProcessor();
        // SoapResourceAdapter extends HttpResourceAdapter, so the cast holds for the soap adapter;
        // a mapped processor of another class is returned untouched.
        if (process instanceof SoapProcessor)
            ((SoapProcessor) process).setHttpResourceAdapter((HttpResourceAdapter) getResourceAdapter());
        return process;
    }
}
