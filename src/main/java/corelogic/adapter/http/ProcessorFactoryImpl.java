package corelogic.adapter.http;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * Processor factory of the http adapter: without a mapped processor it gives a new {@link HttpProcessor},
 * and hands an HttpProcessor the adapter whose timeouts it uses.
 */
public class ProcessorFactoryImpl extends AbstractProcessorFactory {

    @Override
    protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
        if (process == null)
            process = new HttpProcessor();
        // A mapped processor of another class is returned untouched; the cast requires this
        // factory's adapter to be an HttpResourceAdapter.
        if (process instanceof HttpProcessor)
            ((HttpProcessor) process).setHttpResourceAdapter((HttpResourceAdapter) getResourceAdapter());
        return process;
    }
}
