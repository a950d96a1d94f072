package fenlevex.data.cci;

import fenlevex.data.ResourceException;

/**
 * A connection to a resource that runs BLDs; it may wrap a base (local) connection.
 */
public interface Connection {
    Interaction createInteraction() throws ResourceException;

    void beginTransaction() throws ResourceException;

    void commitTransaction() throws ResourceException;

    void rollbackTransaction() throws ResourceException;

    void close() throws ResourceException;

    void setBaseConnection(Connection conn);

    Connection getBaseConnection();
}
