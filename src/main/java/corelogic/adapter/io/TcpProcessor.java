package corelogic.adapter.io;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

/**
 * Processor of the tcp adapter's BLDs: sends the input as one message on the interaction's
 * connection and reads the reply into the output.
 */
public class TcpProcessor extends Processor {
    private TcpConnection connection;
    private TcpInteraction interaction;

    void setDataSetConnection(TcpConnection connection) {
        this.connection = connection;
    }

    /**
     * The interaction has to be set before executeAll runs, since both steps go through it.
     */
    void setInteraction(TcpInteraction interaction) {
        this.interaction = interaction;
    }

    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        // The whole input is sent before any reply is read, as one request and one reply on the
        // same interaction.
        interaction.send(getIOSchema(), input);
        interaction.receive(getIOSchema(), output);
    }
}
