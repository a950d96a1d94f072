/*
 * Plain settings holder for one connection pool: each field has a getter and a setter with no
 * checks, so any value set is kept as given. The field initializers are the values a new instance
 * keeps until a setter replaces them.
 */
package fenlevex.db.jdbc;

import java.util.Properties;

/**
 * Settings of one connection pool: read from "/connectionPool/&lt;name&gt;" by CacheDriver, or built
 * by a caller of CacheDriver.registConnectionPool (then the defaults below apply).
 */
public class PoolConfig {
    private String url;
    private String poolName;
    /**
     * Defaults apply only to fields no setter has touched, e.g. a new PoolConfig with only url set
     * still reports initSize 5 and maxSize 10.
     */
    private int initSize = 5;
    private int maxSize = 10;
    private int increment = 1;
    private int timeout = 3000;
    /** Milliseconds between idle checks; below 1 there is none. */
    private long refreshMin = -1;
    private String transaction;
    private String testTableName = "dual";
    /**
     * Starts as an empty Properties, so getProps is not null unless setProps(null) is called.
     */
    private Properties props = new Properties();
    private String driverName;

    /** The key ConnectionPool gives each of its connections, so the pool is found again by it. */
    public String getPoolingKey() {
        // Passes the current url and props on each call, so the key reflects their values at that
        // moment.
        return ConnectionPool.getPoolingKey(url, props);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public int getInitSize() {
        return initSize;
    }

    public void setInitSize(int initSize) {
        this.initSize = initSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getRefreshMin() {
        return refreshMin;
    }

    public void setRefreshMin(long refreshMin) {
        this.refreshMin = refreshMin;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getTestTableName() {
        return testTableName;
    }

    public void setTestTableName(String testTableName) {
        this.testTableName = testTableName;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        // Stores the caller's object itself; later changes the caller makes to it show through
        // getProps and getPoolingKey.
        this.props = props;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
}
