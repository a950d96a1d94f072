/*
 * Gives subclasses both public execute forms: the two-argument one makes an empty output, runs the
 * three-argument one and returns it, and that one resolves the schema before calling the
 * subclass's execute.
 */
package corelogic.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;

import corelogic.spi.management.BLContextFactory;

/**
 * Base of the adapters' interactions: finds the BLD's schema and hands the call to the adapter's
 * execute(tr, input, output, schema).
 */
public abstract class AbstractInteraction implements Interaction {

    @Override
    public DataSet execute(String tr, DataSet input) throws ResourceException {
        DataSet output = new DataSet();
        execute(tr, input, output);
        return output;
    }

    @Override
    public void execute(String tr, DataSet input, DataSet output) throws ResourceException {
        IOSchema schema = input.getIOSchema();
        if (schema == null) {
            // The schema is looked up by transaction code only when the input carries none, and it
            // is kept on the input so later calls with the same DataSet skip the lookup.
            schema = BLContextFactory.getInstance().getIOSchema(tr);
            input.setIOSchema(schema, 0);
        }
        execute(tr, input, output, schema);
    }

    protected abstract void execute(String tr, DataSet input, DataSet output, IOSchema schema) throws ResourceException;
}
