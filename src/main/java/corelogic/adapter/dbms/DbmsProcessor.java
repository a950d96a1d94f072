package corelogic.adapter.dbms;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;
import fenlevex.db.jdbc.CacheDriver;
import fenlevex.service.session.ThreadSession;
import fenlevex.service.transaction.JdbcTransactionManager;
import fenlevex.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Processor of the dbms adapter: runs the BLD's query on a pooled connection of its datasource
 * (the input property "dbms.datasource", else the BLD property "datasource"), each ":name" bound as
 * a parameter to the input value of that name. Selected rows go to the output, a key per column
 * label. While a JDBC transaction is open on the thread the connection is the transaction's,
 * which commits or rolls it back and closes it.
 */
public class DbmsProcessor extends Processor {

    static final String QUERY = "sql.query";

    private static final CacheDriver driver = new CacheDriver();

    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        // The input property wins over the BLD's own datasource; an empty value counts as unset.
        String datasource = input.getProperty("dbms.datasource");
        if (!StringUtil.hasText(datasource))
            datasource = getProperty("datasource");
        List<String> names = new ArrayList<String>();
        // Names are added in placeholder order, so names.get(i) binds to parameter i + 1.
        String sql = toParameterSql(getProperty(QUERY), names);

        JdbcTransactionManager tx = (JdbcTransactionManager) ThreadSession.getInstance().getAttribute(ThreadSession.ID_JDBC_TRANSACTION);
        // Inside a JDBC transaction, statements on the same datasource share one connection.
        Connection conn = tx == null ? null : tx.getConnection(datasource);
        if (conn == null) {
            conn = driver.connect("jdbc:cache:" + datasource, null);
            // A connection opened inside a transaction is registered with it and has auto-commit
            // off, so the transaction commits or rolls back all its statements together and closes
            // the connection.
            if (tx != null) {
                conn.setAutoCommit(false);
                tx.setConnection(datasource, conn);
                tx.connectionCloseNeed(true);
            } else if (!conn.getAutoCommit()) {
                conn.setAutoCommit(true);
            }
        }
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                for (int i = 0; i < names.size(); i++)
                    ps.setObject(i + 1, input.get(names.get(i)));
                // Only a statement that returns a result set fills the output; an update count is
                // not recorded.
                if (ps.execute()) {
                    ResultSet rs = ps.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        // Each row adds one value under each column label, so a label gets one
                        // value per row.
                        for (int c = 1; c <= md.getColumnCount(); c++)
                            output.add(md.getColumnLabel(c), rs.getObject(c));
                    }
                }
            } finally {
                ps.close();
            }
        } finally {
            // The transaction's connection stays open for its later statements; only a connection
            // opened by this call is closed here.
            if (tx == null)
                conn.close();
        }
    }

    /** Replaces each ":name" outside quotes with "?" and adds the name to names. */
    static String toParameterSql(String sql, List<String> names) {
        StringBuilder buf = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'')
                quoted = !quoted;
            // Example: "where id = :id and s = ':x' and v::int" gives "where id = ? and s = ':x'
            // and v::int" with names [id]; ":1" is left as it is.
            if (!quoted && ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
                    end++;
                names.add(sql.substring(i + 1, end));
                buf.append('?');
                // The loop's i++ then lands on the first character after the name.
                i = end - 1;
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }
}
