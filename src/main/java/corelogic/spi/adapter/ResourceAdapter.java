package corelogic.spi.adapter;

import fenlevex.data.cci.ConnectionFactory;

/**
 * An adapter that BLDs name in processor-info/@type: it gives the connections their processors
 * run through and builds each BLD's processor.
 */
public interface ResourceAdapter {

    /** The unique name BLDs use in processor-info/@type. */
    String getName();

    ConnectionFactory getConnectionFactory();

    /**
     * Called once each time a BLD is loaded or reloaded.
     */
    ProcessorFactory getProcessorFactory();

    /** The default processor class, also the class a BLD's Java script extends. */
    String getProcessorClassName();

    /**
     * Paired with stop; the base class does nothing in either.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
