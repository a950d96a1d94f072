package corelogic.adapter.mail;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * Processor factory of the mail adapter: without a mapped processor it gives a new {@link MailProcessor}.
 */
public class ProcessorFactoryImpl extends AbstractProcessorFactory {

    @Override
    protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
        if (process == null)
            return new MailProcessor();
        else
            return process;
    }
}
