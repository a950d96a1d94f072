/*
 * Keeps per-connection state for local runs: adapter connections stored by id, and the transaction
 * manager taken from CoreApplication at beginTransaction. Commit and rollback clear the manager,
 * so either call without a begun transaction does nothing. Close rolls back before closing the
 * stored connections.
 */
package corelogic.adapter;

import fenlevex.CoreApplication;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.service.transaction.TransactionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection InteractionBean gets from BaseConnectionFactory: its LocalInteraction runs BLDs
 * in this program, keeping each adapter's connection by adapter and datasource while it lives.
 */
public class LocalConnection implements Connection {
    private ConnectionSpec spec;
    /**
     * Storing under an id that is already present replaces the earlier connection, which close
     * then no longer reaches.
     */
    private Map<String, Connection> connectionMap = new HashMap<String, Connection>();
    private TransactionManager txManager;

    public LocalConnection() {
    }

    public LocalConnection(ConnectionSpec spec) {
        this.spec = spec;
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
        return new LocalInteraction(this);
    }

    public ConnectionSpec getConnectionSpec() {
        return spec;
    }

    /** The transaction begun on this connection, or null. */
    public TransactionManager getTransactionManager() {
        return txManager;
    }

    public Connection getConnectionImpl(String connectId) {
        return connectionMap.get(connectId);
    }

    public void setConnectionImpl(String connectId, Connection conn) {
        connectionMap.put(connectId, conn);
    }

    @Override
    public void beginTransaction() throws ResourceException {
        // Kept in a field so that commit, rollback and close act on the manager that began the
        // transaction.
        txManager = CoreApplication.getInstance().getTransactionManager();
        txManager.begin();
    }

    @Override
    public void commitTransaction() throws ResourceException {
        if (txManager != null) {
            txManager.commit();
            txManager = null;
        }
    }

    @Override
    public void rollbackTransaction() throws ResourceException {
        if (txManager != null) {
            txManager.rollback();
            txManager = null;
        }
    }

    @Override
    public void close() throws ResourceException {
        // Work not committed before close is rolled back, and this happens before any adapter
        // connection is closed.
        rollbackTransaction();
        for (Connection conn : connectionMap.values()) {
            conn.close();
        }
        // Emptied so a second close does not close the same connections again.
        connectionMap.clear();
    }

    /**
     * Setting a base connection is ignored, and this connection is its own base.
     */
    @Override
    public void setBaseConnection(Connection conn) {
    }

    @Override
    public Connection getBaseConnection() {
        return this;
    }
}
