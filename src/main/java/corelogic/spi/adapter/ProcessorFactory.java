package corelogic.spi.adapter;

import fenlevex.data.schema.Processor;

import corelogic.spi.management.IOSchemaContext;

/**
 * Builds the Processor of one BLD for its adapter.
 */
public interface ProcessorFactory {

    /**
     * A null result makes BusinessLogicContext fail the BLD's load.
     */
    Processor getProcessor(ResourceAdapter adapter, IOSchemaContext ctx) throws Exception;
}
