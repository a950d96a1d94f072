package fenlevex.data;

import fenlevex.CoreApplication;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs a BLD by name through the program's connection factory (bean corelogic.connectionFactory).
 */
public class InteractionBean {

    public InteractionBean() {
    }

    public DataSet execute(String bldName, DataSet input) throws ResourceException {
        Connection conn = CoreApplication.getInstance().getConnectionFactory().getConnection();
        try {
            Interaction interaction = conn.createInteraction();
            try {
                return interaction.execute(bldName, input);
            } finally {
                interaction.close();
            }
        } finally {
            conn.close();
        }
    }

    /** Every request parameter becomes a key, each of its values a row. */
    public DataSet getDataSet(HttpServletRequest req) {
        DataSet ds = new DataSet();
        Enumeration<String> names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            for (String val : req.getParameterValues(name)) {
                ds.add(name, val);
            }
        }
        return ds;
    }
}
