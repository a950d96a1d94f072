package corelogic.adapter.mail;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

/**
 * Connection of the mail adapter; it holds no socket: each mail opens its own SMTP transport.
 */
public class MailConnection implements Connection {
    private ConnectionFactoryImpl factory;
    private Connection baseConnection;

    MailConnection(ConnectionFactoryImpl factory) {
        this.factory = factory;
    }

    ConnectionFactoryImpl getConnectionFactory() {
        return factory;
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
        return new MailInteraction(this);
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
