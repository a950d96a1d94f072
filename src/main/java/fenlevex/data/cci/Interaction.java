package fenlevex.data.cci;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

/**
 * Runs a BLD by name on a connection.
 */
public interface Interaction {
    DataSet execute(String bldName, DataSet input) throws ResourceException;

    void execute(String bldName, DataSet input, DataSet output) throws ResourceException;

    Connection getConnection();

    void close() throws ResourceException;
}
