package corelogic.adapter.mail;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.schema.IOSchema;

import corelogic.adapter.AbstractInteraction;

/**
 * Runs a mail BLD: a new instance of its processor sends the input through the connection's SMTP server.
 */
public class MailInteraction extends AbstractInteraction {
    private MailConnection connection;

    MailInteraction(MailConnection conn) {
        this.connection = conn;
    }

    @Override
    protected void execute(String tr, DataSet input, DataSet output, IOSchema schema) throws ResourceException {
        if (output.getIOSchema() == null)
            output.setIOSchema(schema, 1);
        MailProcessor processor = (MailProcessor) schema.createProcessor();
        processor.setSession(connection.getConnectionFactory().getSession());
        processor.execute(input, output);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws ResourceException {
    }
}
