/*
 * Implements a JDBC driver for URLs of the form jdbc:cache:...:<poolName> that hands out pooled
 * connections instead of opening new ones. On connect, the pool name after the last colon selects
 * a PoolConfig, which is loaded lazily from configuration and registered together with its real
 * JDBC driver. A ConnectionPool keyed by the config's pooling key is created once and then reused.
 * Borrowed CacheConnections come back through returnConnection or abandonConnection, which route
 * them to the same pool by key. stopConnectionPooling tears down one pool and its config, and
 * stopExecute tears down all of them, deregisters the loaded drivers and shuts down embedded
 * Derby.
 */
package fenlevex.db.jdbc;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

 /**
  * Connection pool을 전체적으로 관리하는 클래스
  * Connection 의 풀링 및 풀링 컨넥션 제거 등을 수행한다.
  */
public class CacheDriver implements Driver {
	 	/**
	 	 * Shared instance: each instance method checks this != driver and forwards to it, so all
	 	 * pools live in one place. It is created before configMap is initialized, which does not
	 	 * matter because construction only touches connPoolMap.
	 	 */
	 	private static CacheDriver driver = new CacheDriver();
	    /**
	     * This is the same map object as connPoolMap, because construction runs
	     * getConnectionPoolMap, which returns the static map. Pools added in connect are therefore
	     * the ones stopConnectionPooling finds. The map also serves as the lock for the
	     * lookup-then-create of pools.
	     */
	    private Map<String, ConnectionPool> conns = getConnectionPoolMap();
	    /**
	     * Maps pool name to config. A name present here counts as registered, and
	     * registConnectionPool refuses to add it twice.
	     */
	    private static Map<String, PoolConfig> configMap = new ConcurrentHashMap<String, PoolConfig>();

	    private final static String CACHE_PREFIX = "jdbc:cache:";
	    /**
	     * Drivers loaded by registConnectionPool, kept so that stopExecute can deregister them.
	     */
	    private static List<Driver> driverList = new ArrayList<Driver>();
	    /**
	     * Has no initializer, so it keeps the map assigned while driver above was being
	     * constructed. An initializer here would replace it with a map different from conns.
	     */
	    private static Map<String, ConnectionPool> connPoolMap;

	    /** Registers the shared instance, so that DriverManager finds it once the class is loaded (also as a java.sql.Driver service). */
	    static {
	    	try {
	    		DriverManager.registerDriver(driver);
	    	} catch (SQLException e) {
	    		throw new ExceptionInInitializerError(e);
	    	}
	    }
	    
	    private synchronized static Map getConnectionPoolMap(){
	    	// Lazy creation under the class lock; every call returns the same map.
	    	if(connPoolMap == null){
		    	return connPoolMap = new ConcurrentHashMap<String, ConnectionPool>();
	    	}else {
	    		return connPoolMap;	
	    	}
	    }
	    
	    public static synchronized void registConnectionPool(String poolName,PoolConfig poolConfig) throws SQLException{
	    	// The duplicate-name check comes first, so a second registration fails before another
	    	// driver instance is loaded.
	    	PoolConfig info = configMap.get(poolName);
	    	if(info!=null) {
	    		throw new SQLException(poolName+" pool name already exists");
	    	}
	    	
	    	String drvName = poolConfig.getDriverName();
	    	
	    	try {
	    			// Instantiates the configured driver class reflectively and registers it with
	    			// DriverManager, so that the real URL from the config can be resolved. An
	    			// unknown class or an inaccessible constructor becomes an SQLException that
	    			// names the pool and the class.
	    			Driver drv = (Driver)Class.forName(drvName).newInstance();
	    			DriverManager.registerDriver(drv);
	    			driverList.add(drv);
	    	}catch(IllegalAccessException iae) {
	    		throw new SQLException(poolName+" " +drvName+" IllegalAccessException");
	    	}catch(InstantiationException ie) {
	    		throw new SQLException(poolName+" " +drvName+" InstantiationException");
	    	}catch(ClassNotFoundException cnfe) {
	    		throw new SQLException(poolName+" " +drvName+" ClassNotFoundException");
	    	}
	    	
	    	// The config is stored only after the driver has loaded, so a failed load leaves the
	    	// name unregistered and a later call can retry.
	    	configMap.put(poolName, poolConfig);
	    	Logger.sys.println("<f:CacheDriver> DBMS REGISTRATION : "+poolName);
	    }
	    
	    public static boolean isExistPoolConfig(String poolName){
	    	return configMap.containsKey(poolName);	
		}
	    
	    /**
	     * Looks up a registered config first. Otherwise it builds one from
	     * "/connectionPool/<poolName>" and registers it, so the first connect for a name also
	     * loads its JDBC driver. Synchronized so that two first connects for a name register it once.
	     */
	    static synchronized PoolConfig getPoolConfig(String poolName) throws SQLException {
	    	PoolConfig info = configMap.get(poolName);
	    	try {
		    	if(info == null ) {
		    		info = new PoolConfig();
		    		Config conf = Configuration.lookup("/connectionPool/"+poolName);
		    		info.setUrl(conf.getString("url"));
		    		// A missing or blank url means the pool is not configured. This SQLException
		    		// passes through the first catch below unchanged.
		    		if(!StringUtil.hasText(info.getUrl())) throw new SQLException("[JDBC Pool:"+poolName+"] info not exist.");
		    		info.setPoolName(poolName);		
		    		info.setInitSize (conf.getInt("initialCapacity",5));
		    		info.setMaxSize (conf.getInt("maxCapacity",10));
		    		info.setIncrement(conf.getInt("capacityIncrement",1));
		    		info.setTimeout(conf.getInt("timeout",3000));	
		    		
		    		// A non-positive timeout falls back to 3000; for example, timeout=0 becomes
		    		// 3000.
		    		if(info.getTimeout()<1){
		    			info.setTimeout(3000);
		    		}						
		    		info.setRefreshMin(conf.getInt("refreshMinTime",-1));
		    		// Converts minutes to milliseconds: refreshMinTime=5 gives 300000, and the
		    		// default -1 gives -60000, so an unset value stays negative.
		    		info.setRefreshMin(info.getRefreshMin()*60*1000L);     //millisecond
		    		
		    		info.setTransaction(conf.getString("transaction"));
		    		info.setTestTableName(conf.getString("testTableName","dual"));	
		    		// props is a semicolon-separated list of key=value pairs, which getProperties
		    		// parses.
		    		info.setProps(getProperties(conf.getString("props")));
		    		info.setDriverName(conf.getString("driver"));
		    		// Loads the driver named by the driver key and stores the config, so the next
		    		// lookup for this name finds it in configMap.
		    		registConnectionPool(poolName,info);
		    	}
		    	return info;
	    	} catch(SQLException sqle) {
	    		throw sqle;
		    }catch(Exception e) {
		    	// Any non-SQL failure while reading the configuration is wrapped in an
		    	// SQLException that names the pool.
		    	throw new SQLException("load [JDBC Pool:"+poolName+"] fail. "+e.toString());
		    }
	
	    }

	    public static void abandonConnection(String key, CacheConnection con) throws SQLException {
	        // A null connection is not passed on; only a real connection reaches the shared
	        // instance.
	        if (con == null) {
	            Logger.warn.println(System.err);
	            return;
	        }
	        driver.doAbandonConnection(key, con);
	    }

	    public static void returnConnection(String key, CacheConnection con) throws SQLException {
	        driver.doReturnConnection(key, con);
	    }

		private static String decomposeURL(String url) {
	        // Turns jdbc:cache:oracle:thin:@h:1:main into jdbc:oracle:thin:@h:1:main. A null
	        // result means the URL is not for this driver.
	        if (url.startsWith(CACHE_PREFIX)) {
	            return "jdbc:"+ url.substring(CACHE_PREFIX.length());
	        }
	        return null;
	    }	
		 
		private static String getPoolName(String url){
			// Takes the text after the last colon, so jdbc:cache:main gives main. A URL with no
			// colon is returned whole.
			int colonIndex = url.lastIndexOf(':');
			if(colonIndex == -1) {
				return url;
			} else {
				return url.substring(colonIndex + 1);
			}
		}

	    private void doAbandonConnection(String key, CacheConnection con) throws SQLException {
	        ConnectionPool pool = null;
	        // The lock covers only the lookup. If the pool is gone, for example after
	        // stopConnectionPooling, the connection is closed directly rather than handed to a
	        // pool.
	        synchronized (conns) {
	            pool = conns.get(key);
	            if (pool == null) {
	                con.closeConnection();
	                return;
	            }
	        }
	        pool.abandonConnection(con);
	    }

	    private void doReturnConnection(String key, CacheConnection con) throws SQLException {
	        ConnectionPool pool = null;
	        // Same lookup as doAbandonConnection: a connection whose pool was removed is closed
	        // instead of being reused.
	        synchronized (conns) {
	            pool = conns.get(key);
	            if (pool == null) {
	                con.closeConnection();
	                return;
	            }
	        }
	        pool.putConnection(con);
	    }

	    private static Properties getProperties(String propText) {
	    	String text= propText;
	        Properties inProps = new Properties();
	        try {
	        	// Semicolons become line breaks, so Properties.load reads a=1;b=2 as two entries.
	        	text = StringUtil.replaceStr(text,";","\n");
	            ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes());	 
	            inProps.load(is);
	        } catch (Exception e) {
	            
	        }
	        // Any failure during parsing is swallowed, and the properties loaded so far, possibly
	        // none, are returned.
	        return inProps;
	    }
	    
	    /**                                                                  
	     * 풀 이름에 해당하는 Connection pool 에서 Connection 을 얻는다.
	     * @param url 풀 이름으로 끝나는 드라이버의 주소.
	     * @param connInfo 사용되지 않으며, 풀 설정의 속성으로 대체된다.
	     * @return Connection std java.sql.Connection, or null for a URL without the jdbc:cache: prefix.
	     */                                                           
	    public Connection connect(String url, Properties connInfo) throws SQLException {
	        Properties info = connInfo;
	        // Other instances, for example ones created by a service loader, forward to the shared
	        // driver so they use the same pools.
	        if (this != driver) {
	            return driver.connect(url, info);
	        }
	        // Per the Driver contract, returning null tells DriverManager to try the next driver.
	        if (decomposeURL(url) == null) {
	            return null;
	        }
	        String poolName = getPoolName(url);
	        ConnectionPool pool = null;
	        PoolConfig pInfo = getPoolConfig(poolName);	
	        String newurl= pInfo.getUrl();
	        // The caller's connInfo is discarded; the pool's own real URL and properties are used
	        // instead.
	        info 	= pInfo.getProps();
	        String key 		=pInfo.getPoolingKey();
	        // Check-and-create under the conns lock yields one pool per key even when first
	        // connects run concurrently. The borrow below runs outside the lock.
	        synchronized (conns) {
	            pool = conns.get(key);
	            if (pool == null) {
	                pool = new ConnectionPool(newurl, info, pInfo); 
	                conns.put(key, pool);
	            }
	        }

	        return pool.getConnection(newurl, info);
	    }

	    public boolean acceptsURL(String url) throws SQLException {
	        if (this != driver) {
	            return driver.acceptsURL(url);
	        }
	        String newurl = decomposeURL(url);
	        // Accepts only when a registered driver takes the decomposed URL.
	        // DriverManager.getDriver throws SQLException, rather than returning null, when none
	        // does.
	        return (null != newurl) && (null != DriverManager.getDriver(newurl));
	    }
	    
	    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException {
	        if (this != driver) {
	            return driver.getPropertyInfo(url, info);
	        }
	        final String newurl = decomposeURL(url);
	        // Delegates to the real driver's property info for the decomposed URL, and returns
	        // null for a URL that is not a cache URL.
	        final Driver d = (null != newurl) ? DriverManager.getDriver(newurl) : null;
	        return ((null != newurl) && (null != d)) ? d.getPropertyInfo(newurl, info) : null;
	    }

	    public int getMajorVersion() {
	        return 1;
	    }
	    
	    public int getMinorVersion() {
	        return 1;
	    }
	    
	    public boolean jdbcCompliant() {
	        return true;
	    }
	    
	    public static void stopConnectionPooling(final String name) throws SQLException {
	    	final PoolConfig pc = configMap.get(name);
	    	// An unknown pool name fails with an SQLException.
	    	if(pc== null) throw new SQLException(name + " pool not exist");
	    	int connSize=0;
	        final ConnectionPool p = connPoolMap.get(pc.getPoolingKey());
	        
	        if (p != null) {
	        	// Polls up to the pool's total pooling count and closes each connection obtained;
	        	// a null from poll is skipped.
	        	connSize= p.getTotalPoolingCount();
	            for (int k = 0; k < connSize; k++) {
	            	
	            	CacheConnection conn =   p.poll();
	            	
	                if (conn != null) {
	                    conn.closeConnection();
	                }
	            }
	            p.clear();
	        }
	        
	        
	    	
	    	// Removing both entries means a later connect with this name reloads the config,
	    	// registers its driver again and builds a new pool.
	    	configMap.remove(name); 
	    	connPoolMap.remove(pc.getPoolingKey());
	    	Logger.sys.println("<f:CacheDriver> stop ConnectionPool:"+name+ " ["+connSize+"]");
	    }
	    
	    public static void stopExecute() {
	    		// ConnectionPool.stopExecute runs before any pool is drained.
	    		ConnectionPool.stopExecute();
	    		Set<String> keys = configMap.keySet();
	    		Iterator<String> it = keys.iterator();
	    		// configMap is a ConcurrentHashMap, so stopConnectionPooling removing entries
	    		// during this iteration does not throw ConcurrentModificationException. A failure
	    		// for one pool is logged and the loop continues with the next.
	    		while(it.hasNext()){
	    			String poolName = it.next();
	    			try {		
			    			stopConnectionPooling(poolName);	    		
			    	}catch(SQLException sqle) {
			    		Logger.warn.println(poolName+":"+sqle.getMessage());
			    	}	
	    		}
	    		
	    		// deregister the drivers registered by this class
				for(int i=0;i<driverList.size();i++){
					final Driver drv = driverList.get(i);
					try {
						// Each driver from driverList is deregistered in turn. A failure is
						// printed and does not stop the remaining deregistrations.
						DriverManager.deregisterDriver(drv);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}	 
	    		
				// shut down the embedded Derby database
				Connection innerDBConn=null;
				try {
				    // Derby reports a successful system shutdown by throwing an SQLException, so
				    // the empty catch is the normal path.
				    innerDBConn=DriverManager.getConnection("jdbc:derby:;shutdown=true");
				} catch (SQLException e) {
				} finally{
					if(innerDBConn != null) {
						try {
							innerDBConn.close();
						}catch(SQLException sqle) {}
					}
				}	
				
	    }
	    
	    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
	    	throw new SQLFeatureNotSupportedException();
	    }
}
