package fenlevex.service.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreadSession {
	public static final String ID_USER_LOG = "ID:ul";
	public static final String ID_JDBC_TRANSACTION = "ID:jdbcTxManager";
	public static final String ID_TRANSACTION_MODE = "ID:TransactionMode";
	public static final String ID_LOGGLING = "ID:logging";
	public static final String ID_CLIENT_IP = "ID:clientIp";
	public static final String ID_REQUEST = "ID:request";
	public static final String ID_RESPONSE = "ID:response";
	public static final String ID_SESSION = "ID:session";

	/**
	 * Captures the id of the thread that constructed this object, not the thread that later calls
	 * its methods.
	 */
	private Long threadId = Thread.currentThread().getId();
	private Map attributeMap;

	/**
	 * new ThreadSession.
	 * 
	 * @return new ThreadSession
	 */
	public static ThreadSession getInstance() {
		// Each call builds a new object, but all of them share whatever map ThreadSessionMap
		// returns, so attributes set through one instance are seen through another.
		return new ThreadSession();
	}

	private ThreadSession() {
		ThreadSessionMap tsMap = new ThreadSessionMap();
		attributeMap = tsMap.getMap();
	}

	/**
	 * ThreadSession identifier.
	 * 
	 * @return ThreadSession identifier
	 */
	public Object getIdObject() {
		return threadId;
	}

	/**
	 * Sets a value.
	 * 
	 * @param key attribute name
	 * @param value attribute value
	 */
	public void setAttribute(Object key, Object value) {
		attributeMap.put(key, value);
	}

	/**
	 * add a attribute value to the List stored under the key.<br>
	 * 
	 * @param key attribute name
	 * @param value attribute value
	 */
	public void addAttribute(Object key, Object value) {
		// Throws ClassCastException if the key already holds a value that is not a List.
		List list = (List) attributeMap.get(key);
		if (list == null) {
			list = new ArrayList();
			attributeMap.put(key, list);
		}
		list.add(value);
	}

	/**
	 * Gets a value.
	 * 
	 * @param key attribute name
	 * @return attribute value
	 */
	public Object getAttribute(Object key) {
		return attributeMap.get(key);
	}

	/**
	 * Removes a value.
	 * 
	 * @param key attribute name
	 * @return attribute value
	 */
	public Object removeAttribute(Object key) {
		return attributeMap.remove(key);
	}

	/**
	 * removes whole thread related session data.
	 */
	public void clear() {
		// Clears the shared map, so every attribute stored through any instance is removed.
		attributeMap.clear();
	}
}
