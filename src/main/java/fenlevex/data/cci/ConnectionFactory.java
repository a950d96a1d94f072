package fenlevex.data.cci;

import fenlevex.data.ResourceException;

import java.io.Serializable;

public interface ConnectionFactory extends Serializable {
    Connection getConnection() throws ResourceException;

    Connection getConnection(ConnectionSpec spec) throws ResourceException;
}
