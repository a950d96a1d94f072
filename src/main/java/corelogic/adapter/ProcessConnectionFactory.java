package corelogic.adapter;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

/**
 * Connection factory of the adapters that have none of their own: the BLD's processor does the work.
 */
public class ProcessConnectionFactory implements ConnectionFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public Connection getConnection() throws ResourceException {
        return new ProcessConnection();
    }

    @Override
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {
        // The spec is ignored; each call gives a new connection with no base connection set.
        return new ProcessConnection();
    }
}
