package corelogic.adapter.mail;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * Processor factory of the mail adapter: without a mapped processor it gives a new {@link MailProcessor},
 * and hands a MailProcessor the connection factory whose SMTP server it sends through.
 */
public class ProcessorFactoryImpl extends AbstractProcessorFactory {

    @Override
    protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
        if (process == null)
            process = new MailProcessor();
        // The cast requires the adapter's connection factory to be the mail ConnectionFactoryImpl;
        // a mapped processor of another class is given nothing.
        if (process instanceof MailProcessor)
            ((MailProcessor) process).setConnectionFactory((ConnectionFactoryImpl) getResourceAdapter().getConnectionFactory());
        return process;
    }
}
