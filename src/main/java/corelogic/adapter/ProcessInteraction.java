/*
 * Completes AbstractInteraction: with the schema resolved there, it gives the output a schema if
 * needed and runs a processor the schema creates.
 */
package corelogic.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.schema.IOSchema;

/**
 * Runs the BLD on a new instance of its processor.
 */
public class ProcessInteraction extends AbstractInteraction {
    private Connection connection;

    ProcessInteraction(Connection conn) {
        this.connection = conn;
    }

    @Override
    protected void execute(String tr, DataSet input, DataSet output, IOSchema schema) throws ResourceException {
        // An output that already has a schema keeps it; otherwise it takes the transaction's
        // schema before the processor fills it.
        if (output.getIOSchema() == null) {
            output.setIOSchema(schema, 1);
        }
        schema.createProcessor().execute(input, output);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws ResourceException {
    }
}
