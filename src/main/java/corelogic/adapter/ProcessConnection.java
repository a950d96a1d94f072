/*
 * Connection whose interactions are ProcessInteractions bound to it. Its beginTransaction, commit,
 * rollback and close do nothing, and its only state is the base connection, stored and returned as
 * given and null until set.
 */
package corelogic.adapter;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

/**
 * Connection of ProcessConnectionFactory; it holds no resource.
 */
public class ProcessConnection implements Connection {
    private Connection baseConnection;

    @Override
    public Interaction createInteraction() throws ResourceException {
        // Makes a new interaction on each call, each holding this connection.
        return new ProcessInteraction(this);
    }

    @Override
    public void beginTransaction() throws ResourceException {
    }

    @Override
    public void commitTransaction() throws ResourceException {
    }

    @Override
    public void rollbackTransaction() throws ResourceException {
    }

    @Override
    public void close() throws ResourceException {
    }

    @Override
    public void setBaseConnection(Connection conn) {
        this.baseConnection = conn;
    }

    @Override
    public Connection getBaseConnection() {
        return baseConnection;
    }
}
