/*
 * Wraps a driver PreparedStatement used on pooled connections so that a database error marks the
 * owning connection. Each forwarding method calls the wrapped statement. If that call throws
 * SQLException, the method passes the exception to setAbandon on the object returned by getC() and
 * then rethrows it, so the caller still sees the original error. Statement-level calls are handled
 * by CacheStatement, which receives the same statement in the constructor; the methods here cover
 * parameter binding, execution and metadata.
 */
package fenlevex.db.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * 저장된 SQL 문을 DBMS 쪽에서 컴파일해 놓을수 있는 구현을 위한 핵심 클래스.
 * @see CacheStatement
 * @see CacheConnection 
 */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement {	
	
	/**
	 * Typed reference to the wrapped statement. Every forwarding method below reads it at call
	 * time, so setPstmt changes which statement they use.
	 */
	private PreparedStatement pstmt;

	public CachePreparedStatement(CacheConnection c, PreparedStatement pstmt) {
		// The superclass and this field get the same statement, while c goes to CacheStatement
		// only.
		super(c, pstmt);
		this.pstmt = pstmt;
	}

	/**
	 * Returns the driver's ResultSet as is, without wrapping it. An error while executing marks
	 * the connection before the rethrow.
	 */
	public ResultSet executeQuery() throws SQLException {
		try {
			return pstmt.executeQuery();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * The row count comes straight from the driver. A failed update reaches setAbandon before the
	 * rethrow, the same order every wrapping method here follows.
	 */
	public int executeUpdate() throws SQLException {
		try {
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * Binding errors are treated like execution errors: even an SQLException for an invalid
	 * parameter index reaches setAbandon.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			pstmt.setNull(parameterIndex, sqlType);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * typeName is the SQL type name that JDBC uses for user-defined and REF parameters; it is
	 * forwarded unchanged.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName)throws SQLException {
		try {
			pstmt.setNull(parameterIndex, sqlType, typeName);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			pstmt.setBoolean(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			pstmt.setByte(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			pstmt.setShort(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			pstmt.setInt(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			pstmt.setLong(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			pstmt.setFloat(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			pstmt.setDouble(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
	throws SQLException {
		try {
			pstmt.setBigDecimal(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			pstmt.setString(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			pstmt.setBytes(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			pstmt.setDate(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * The Calendar is passed through, so the driver can use its time zone when building the date
	 * value.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal)
	throws SQLException {
		try {
			pstmt.setDate(parameterIndex, x, cal);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			pstmt.setTime(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
	throws SQLException {
		try {
			pstmt.setTime(parameterIndex, x, cal);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
	throws SQLException {
		try {
			pstmt.setTimestamp(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * For this int-length overload the length is a byte count, forwarded unchanged.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			pstmt.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * setUnicodeStream is deprecated in JDBC, and a driver may reject it. Such a rejection is an
	 * SQLException and so marks the connection like any other error.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
	throws SQLException {
		try {
			pstmt.setUnicodeStream(parameterIndex, x, length);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
	throws SQLException {
		try {
			pstmt.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void clearParameters() throws SQLException {
		try {
			pstmt.clearParameters();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * Per JDBC, scale is the number of digits after the decimal point for DECIMAL and NUMERIC
	 * targets; it is forwarded unchanged.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType,int scale) throws SQLException {
		try {
			pstmt.setObject(parameterIndex, x, targetSqlType, scale);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length)throws SQLException {
		
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)throws SQLException {
		
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length)throws SQLException {
		
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		
	}

	/**
	 * Without a scale argument, the driver decides it. Each setObject overload delegates to the
	 * driver overload with the same parameters.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType)
	throws SQLException {
		try {
			pstmt.setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			pstmt.setObject(parameterIndex, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setClob(int i, Clob x) throws SQLException {
		try {
			pstmt.setClob(i, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setRef(int i, Ref x) throws SQLException {
		try {
			pstmt.setRef(i, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * In this int-length character-stream overload the length counts characters, not bytes.
	 */
	public void setCharacterStream(int i, Reader reader, int len)
	throws SQLException {
		try {
			pstmt.setCharacterStream(i, reader, len);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * JDBC allows a driver to return null here when the metadata is not available before
	 * execution. That null reaches the caller unchanged.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return pstmt.getMetaData();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
	throws SQLException {
		try {
			pstmt.setTimestamp(parameterIndex, x, cal);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setBlob(int i, Blob x) throws SQLException {
		try {
			pstmt.setBlob(i, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setArray(int i, Array x) throws SQLException {
		try {
			pstmt.setArray(i, x);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * Adds the current parameter set to the driver's batch. executeBatch is not overridden here,
	 * so it comes from CacheStatement.
	 */
	public void addBatch() throws SQLException {
		try {
			pstmt.addBatch();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * The driver's result is returned as is: true when the first result is a ResultSet, false for
	 * an update count or no result.
	 */
	public boolean execute() throws SQLException {
		try {
			return pstmt.execute();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setURL(int parameterIndex, URL url) throws SQLException {
		try {
			pstmt.setURL(parameterIndex, url);
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	/**
	 * The driver's parameter metadata object is returned without wrapping.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		try {
			return pstmt.getParameterMetaData();
		} catch (SQLException e) {
			getC().setAbandon(e);
			throw e;
		}
	}

	public void setRowId(int i, RowId rowId) throws SQLException {
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
	}

	public void setNClob(int i, NClob nClob) throws SQLException {
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
	}

	public void setNClob(int i, Reader reader, long length) throws SQLException {
	}

	public void setSQLXML(int i, SQLXML sqlxml) throws SQLException {
	}
	
	/**
	 * Gives direct access to the wrapped statement. Calls made on it bypass this class's
	 * setAbandon handling.
	 */
	public PreparedStatement getPstmt() {
		return pstmt;
	}

	/**
	 * Replaces only this field. The statement given to the CacheStatement constructor is not
	 * changed here, so the two references can differ afterwards.
	 */
	public void setPstmt(PreparedStatement pstmt) {
		this.pstmt = pstmt;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
}
