/*
 * Wraps a JDBC Statement so that each failing delegated call is reported to the owning
 * CacheConnection before the caller sees it. Nearly every Statement method forwards to the wrapped
 * stmt inside a try block. On SQLException it first calls c.setAbandon(e), then rethrows the same
 * exception object, so callers get the driver's error unchanged while the connection is told of
 * the failure. Objects such as ResultSet or Connection come straight from the delegate without
 * wrapping, so failures on them skip this reporting. A few lifecycle and wrapper methods answer
 * locally instead of forwarding.
 */
package fenlevex.db.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * 실제 Statement에의 invocation을 할 수 없을 경우 CacheConnection의 dead flag를 set한다.
 */
public class CacheStatement implements Statement {

    /**
     * Connection that receives setAbandon for each caught failure; it is read when the failure
     * happens, so replacing it through setC redirects only later reports.
     */
    private CacheConnection c;

    /**
     * Driver statement that every forwarding method calls; setStmt swaps it for all later calls,
     * and nothing here checks it for null.
     */
    private Statement stmt;

    /**
     * Neither argument is checked or copied; the pair fixes which connection hears about this
     * statement's failures.
     */
    public CacheStatement(CacheConnection c, Statement stmt) {
        this.c = c;
        this.stmt = stmt;
    }

    // Override APIs.

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            return stmt.executeQuery(sql);
        }
        catch (SQLException e) {
            // setAbandon runs before the rethrow, so the connection already has the error when the
            // caller's handler runs; every forwarding method below repeats this order.
            c.setAbandon(e);
            // Rethrowing e itself, rather than a new exception, keeps the driver's SQLState,
            // vendor error code and chained exceptions intact for the caller.
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        try {
            return stmt.executeUpdate(sql);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    /**
     * A failure while closing the delegate is also reported to the connection, even though this
     * statement is being discarded.
     */
    @Override
    public void close() throws SQLException {
        try {
            stmt.close();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        try {
            return stmt.getMaxFieldSize();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            stmt.setMaxFieldSize(max);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        try {
            return stmt.getMaxRows();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            stmt.setMaxRows(max);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            stmt.setEscapeProcessing(enable);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        try {
            return stmt.getQueryTimeout();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            stmt.setQueryTimeout(seconds);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void cancel() throws SQLException {
        try {
            stmt.cancel();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    /**
     * Even reading or clearing warnings is reported if the driver throws, because every forwarding
     * method uses the same catch without filtering by method.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            return stmt.getWarnings();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            stmt.clearBatch();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            stmt.clearWarnings();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            stmt.setCursorName(name);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    /**
     * A false return means the first result is an update count or there is none; any result set is
     * fetched afterwards through getResultSet, which hands back the driver's object unwrapped.
     */
    @Override
    public boolean execute(String sql) throws SQLException {
        try {
            return stmt.execute(sql);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        try {
            return stmt.getResultSet();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getResultSetType() throws SQLException {
        try {
            return stmt.getResultSetType();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        try {
            return stmt.getResultSetConcurrency();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        try {
            return stmt.getUpdateCount();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        try {
            return stmt.getMoreResults();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            return stmt.getConnection();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        try {
            return stmt.getFetchDirection();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            stmt.setFetchDirection(direction);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            stmt.setFetchSize(rows);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        try {
            return stmt.getFetchSize();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    /**
     * BatchUpdateException is a subclass of SQLException, so batch failures are caught and
     * reported here too; its partial update counts stay readable on the rethrown exception.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        try {
            return stmt.executeBatch();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            stmt.addBatch(sql);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        try {
            return stmt.getMoreResults(current);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return stmt.getGeneratedKeys();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // Keys produced by this call are read afterwards through getGeneratedKeys, which forwards
        // to the same delegate and reports failures the same way.
        try {
            return stmt.executeUpdate(sql, autoGeneratedKeys);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return stmt.executeUpdate(sql, columnIndexes);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return stmt.executeUpdate(sql, columnNames);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return stmt.execute(sql, autoGeneratedKeys);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return stmt.execute(sql, columnIndexes);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return stmt.execute(sql, columnNames);
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        try {
            return stmt.getResultSetHoldability();
        }
        catch (SQLException e) {
            c.setAbandon(e);
            throw e;
        }
    }

    /**
     * Answers false without asking the delegate, so calling close() does not change this result.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    /**
     * The hint is not passed to the delegate, and isPoolable below answers false locally whatever
     * was set here.
     */
    @Override
    public void setPoolable(boolean poolable) throws SQLException {}

    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }

    /**
     * setC and setStmt take effect on the next call, since every method reads the fields at call
     * time rather than caching them.
     */
    public CacheConnection getC() {
        return c;
    }

    public void setC(CacheConnection c) {
        this.c = c;
    }

    public Statement getStmt() {
        return stmt;
    }

    public void setStmt(Statement stmt) {
        this.stmt = stmt;
    }

    /**
     * Neither method consults the delegate: unwrap yields null and isWrapperFor yields false for
     * any interface, so the driver statement is reachable only through getStmt.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    /**
     * Unlike the methods above, these two forward without the try/catch, so an SQLException from
     * them reaches the caller without setAbandon being called.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
    	stmt.closeOnCompletion();
    }
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
    	return stmt.isCloseOnCompletion();
    }
    
}
