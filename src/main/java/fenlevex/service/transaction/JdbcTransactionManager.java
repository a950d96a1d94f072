/*
 * Coordinates JDBC connections for a transaction that may span nested begin calls. If the thread
 * session holds no manager under ID_JDBC_TRANSACTION, begin stores this one there and it becomes
 * the root. Otherwise the manager keeps the stored one as its root and forwards connection
 * registration, lookup and the close setting to it, while its own commit and rollback do nothing.
 * The root keeps each registered connection in a list and a name map; commit or rollback walks the
 * list, then closeConnection clears both and may close the connections. begin must run first,
 * since it sets the session and root reference the other methods use.
 */
package fenlevex.service.transaction;

import fenlevex.log.Logger;
import fenlevex.service.ServiceException;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.CollectionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JdbcTransactionManager implements TransactionManager {
	private List<Connection> connectionList = new ArrayList<Connection>(5);
	private Map<String, Connection> connectionMap = CollectionFactory.getDefaultMap();
	/**
	 * Stays false unless connectionCloseNeed sets it on the root, so by default closeConnection
	 * only clears the list and map and leaves the connections open.
	 */
	private boolean needConnectionClose = false;
	private ThreadSession ts;
	private boolean isRootTransaction = true;
	private JdbcTransactionManager rootTransactionManager = null;

	public void begin() {
		Logger.dummy.println("TX[JDBC] BEGIN");
		ts = ThreadSession.getInstance();
		ts.setAttribute(ThreadSession.ID_TRANSACTION_MODE, true);
		
		rootTransactionManager = (JdbcTransactionManager) ts.getAttribute(ThreadSession.ID_JDBC_TRANSACTION);
		if (rootTransactionManager == null){
			ts.setAttribute(ThreadSession.ID_JDBC_TRANSACTION, this);
			isRootTransaction = true;
		}else{
			isRootTransaction = false;
		}
	}

	public void connectionCloseNeed(boolean isNeed) {
		if (isRootTransaction) {
			needConnectionClose = isNeed;
		}else{
			rootTransactionManager.connectionCloseNeed(isNeed);
		}
	}

	public boolean existTransactionConnection(Connection conn) {
		if (isRootTransaction) {
			for (Connection c : connectionList) {
				if (conn == c) { return true; }
			}
			return false; 
		}else{
			return rootTransactionManager.existTransactionConnection(conn);
		}
	}

	private void closeConnection() {
		ThreadSession.getInstance().removeAttribute(ThreadSession.ID_TRANSACTION_MODE);
		// Clearing the root flag makes any later commit or rollback on this manager return at
		// once.
		isRootTransaction = false; //root사용으로 생성된 변수들 초기화
		if (needConnectionClose) {
			for (Connection connection : connectionList) {
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException sqle) {
						sqle.printStackTrace();
					}
				}
			}
		}
		connectionMap.clear();
		connectionList.clear();
	}

	public void setConnection(String datasourceName, Connection conn) {
		if (isRootTransaction) {
			// The list holds every connection set; replacing a connection under the same name keeps
			// both in the list, so both are committed or rolled back and closed.
			Connection preConn = connectionMap.put(datasourceName, conn);
			// Putting the same connection again under the same name returns it as the previous
			// value, so it is not listed twice.
			if (preConn != conn) {
				connectionList.add(conn);
			}	
		}else{
			rootTransactionManager.setConnection(datasourceName, conn);
		}
	}

	public Connection getConnection(String datasourceName) {
		// A nested manager reads the root's map; a root, even once ended, reads its own.
		if (rootTransactionManager == null) {
			return connectionMap.get(datasourceName);
		}else{
			return rootTransactionManager.getConnection(datasourceName);
		}
	}

	public void rollback() {
		if (!isRootTransaction) return;
		
		Logger.dummy.println("TX[JDBC] ROLLBACK " + isRootTransaction);

		ts.removeAttribute(ThreadSession.ID_JDBC_TRANSACTION);
		
		int seq = 0;
		// Failures are logged with the connection's position, e.g. a failure on the second of
		// three connections logs 2/3. The loop continues, so every connection gets a rollback.
		for (Connection connection : connectionList) {
			seq++;
			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException sqle) {
					Logger.warn.println("TX[JDBC] rollback warning " + seq
							+ "/" + connectionList.size() + " "
							+ sqle.toString());
				}
			}
		}
		closeConnection();
	}

	public void commit() {
		if (!isRootTransaction) return;
		
		Logger.dummy.println("TX[JDBC] COMMIT " + isRootTransaction);

		ts.removeAttribute(ThreadSession.ID_JDBC_TRANSACTION);
		
		for (Connection connection : connectionList) {
			if (connection != null) {
				try {
					// Connections in auto-commit mode are skipped; the first SQLException is
					// rethrown as ServiceException and stops the loop.
					if (!connection.getAutoCommit()) {
						connection.commit();
					}
				} catch (SQLException sqle) {
					throw new ServiceException(sqle);
				}
			}
		}
		closeConnection();
	}
}
