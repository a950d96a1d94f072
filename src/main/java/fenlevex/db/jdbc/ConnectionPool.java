package fenlevex.db.jdbc;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database 연결 지원을 위해 Fenlevex 자체적으로 정의한 Connection Pool 클래스.
 */
class ConnectionPool extends LinkedBlockingQueue<CacheConnection> implements Selector {

    /**
     * Static, so it is shared by every pool. stopExecute makes all pools return -1 from
     * runSelectJob.
     */
    private static boolean isExecute = true;

    private static final long serialVersionUID = 1L;

    private static final int WAIT_TIMEGAP = 50;

    /**
     * 로그 출력에 사용할 로그 접두사.
     */
    private String LOG_ID;

    /**
     * Connection을 기다리고 있는 Thread의 개수.
     */
    private AtomicInteger waitConnNum = new AtomicInteger(0);

    /**
     * 현재 Pool에 존재하는 모든 Connection의개수
     */
    private AtomicInteger totalPoolConnNum = new AtomicInteger(0);

    private AtomicInteger releaseConnNum = new AtomicInteger(0);

    /**
     * Connection URL이다.
     */
    private String url;

    /**
     * Connection에 대한 로그인 정보이다.
     */
    private Properties info;

    /**
     * 연결 상태를 테스트하기 위한 SQL.
     */
    private String TEST_QUERY;

    private transient PoolConfig dbPoolConfig;

    /**
     * For coping with hazardous attributes like Connection Info(id/pwd, dbinfo). <br/>
     * 동일 source로 부터 생성된 instance들에서 값 교환을 방지하기 위해 copy instance를 생성하여 사용한다.
     */
    private static Properties getNewProps(Properties oldProps) {
        return (Properties) oldProps.clone();
    }

    /**
     * 지정된 URL과의 연결을 보유하는 Pool을 생성한다.
     * 
     * @param url connection URL.
     * @param info Connection 로그인 정보
     * @param conf Pool 설정.
     * @throws SQLException
     */
    public ConnectionPool(String url, Properties info, PoolConfig conf) throws SQLException {
        // The queue holds at most 200 idle connections. The 200-step cap in runSelectJob matches
        // this bound, so one check pass visits each pooled connection at most once.
        super(200);

        this.LOG_ID = "[JDBC Pool:" + conf.getPoolName() + "] ";

        this.url = url;
        this.dbPoolConfig = conf;
        this.info = info;

        init(true);
    }

    public synchronized void init(boolean isFirstTry) throws SQLException {
        waitConnNum.set(0);
        totalPoolConnNum.set(0);
        releaseConnNum.set(0);

        // The selector is only registered at the end of init when the test table name is
        // non-empty. Without one, no periodic check runs.
        TEST_QUERY = "SELECT * FROM " + dbPoolConfig.getTestTableName();

        // 현재 Pool을 비운다.
        int prePoolSize = this.size();
        // Polls only as many times as the size read above. Connections offered during the loop
        // stay in the queue.
        for (int i = 0; i < prePoolSize; i++) {
            Connection con = super.poll();
            try {
                if (con == null)
                    continue;
                if (!con.isClosed())
                    con.close();
            }
            catch (SQLException e) {}
        }
        Logger.sys.println(LOG_ID + "*INIT  url:" + url + " TOT:" + totalPoolConnNum.get() + " INIT:" + dbPoolConfig.getInitSize() + " " + isFirstTry);

        while (totalPoolConnNum.get() < dbPoolConfig.getInitSize()) {
            Properties p = getNewProps(info);
            Connection c = null;
            CacheConnection cc;
            
            try {
                c = DriverManager.getConnection(url, p);
            }
            catch (SQLException sqle) {
                // 비밀번호는 로그에 남기지 않는다.
                Properties masked = getNewProps(p);
                // The clone is a separate map, so removing the password here leaves p and info
                // unchanged for the retry path.
                masked.remove("password");
                Logger.debug.println(LOG_ID + "info:" + masked);
                throw sqle;
            }

            // Isolation is set before the connection is wrapped and pooled, so every pooled
            // connection starts at the configured level.
            setTransactionIsolation(c, dbPoolConfig.getTransaction());

            // Built from info, not p. Both hold the same entries, so the key matches the one
            // getConnection computes.
            String key = getPoolingKey(url, info);
            cc = new CacheConnection(key, c, dbPoolConfig.getPoolName());
            push(cc);

            totalPoolConnNum.addAndGet(1);
        }

        Logger.sys.println(LOG_ID + this.size() + " connection created.");

        // Only on the first call. Re-initialising from getConnection therefore does not register
        // this pool with the selector pool a second time.
        if (isFirstTry && dbPoolConfig.getTestTableName() != null && dbPoolConfig.getTestTableName().length() > 0)
            CoreApplication.getInstance().getSelectorPool().addSelector(this, 60000L);
    }

    /**
     * The key is the URL followed by Properties.toString(). For example, "jdbc:x" with user=a
     * gives "jdbc:x{user=a}". Entry order follows hashing, and the password is part of the key.
     */
    static String getPoolingKey(String url, Properties info) {
        return url + info.toString();
    }

    /**
     * 마지막 사용 이후 refresh 시간이 지나도록 사용되지 않은 커넥션의 상태를 체크한다.<br>
     * 죽어있는 커넥션이 존재한다면 해당 커넥션을 커넥션풀에서 제거한다.
     * 
     * @see fenlevex.pool.Selector#runSelectJob()
     */
    public long runSelectJob() throws InterruptedException {

        // refresh time이 1 미만이면 connection check를 수행하지 않는다.
        if (dbPoolConfig.getRefreshMin() < 1L) {
            return -1L;
        }

        boolean isDebug = Configuration.lookup("/db").getBoolean("debug", false);

        // The head connection is out of the queue while it is checked, so getConnection cannot
        // hand it out at the same time.
        CacheConnection conn = this.getFirstConnection();
        long chekTimeMilli = dbPoolConfig.getRefreshMin();
        int checkCount = 0;
        int seq = 0;

        // Idle connections queue at the head. The loop stops at the first connection used within
        // the refresh time and puts it back. RefreshMin is compared directly with elapsed
        // milliseconds.
        while (conn != null && ++seq <= 200) {
            long timegap = System.currentTimeMillis() - conn.getUseTimestamp();
            if (isDebug)
                Logger.sys.println(LOG_ID + "*CHECK  TIMEGAP:" + timegap + " CHK-GAPTIME:" + chekTimeMilli + " SEQ:" + seq + " COUNT:" + checkCount);

            if (timegap > chekTimeMilli) {
                // The timestamp is refreshed before the test. A connection that passes goes to the
                // tail as recent, so reaching it again ends the loop.
                conn.markTimestemp();
                checkCount++;

                // 체크 결과가 False일 경우 현재 커넥션을 close하고
                // 다음 커넥션을 체크한다.
                if (!isConnectionLive(conn)) {
                    try {
                        // abandonConnection lowers the total, which lets getConnection create a
                        // replacement.
                        abandonConnection(conn);
                    }
                    catch (SQLException e) {}
                }
                else {
                    this.putConnection(conn);
                }
                conn = this.getFirstConnection();
            }
            else {
                this.putConnection(conn);
                conn = null;
            }
        }

        // 체크 횟수 제한으로 끝난 경우 꺼내둔 커넥션을 Pool에 되돌린다.
        if (conn != null)
            this.putConnection(conn);

        if (isDebug)
            Logger.sys.println(LOG_ID + "*CHECK status [NORMAL]. TOT:" + totalPoolConnNum + " CHK-COUNT:" + checkCount);

        if (checkCount > 0)
            Logger.info.println(LOG_ID + "status [NORMAL] TOT:" + totalPoolConnNum + " CHK-COUNT:" + checkCount);

        if (isExecute)
            return dbPoolConfig.getRefreshMin();
        else
            return -1L;
    }

    private boolean isConnectionLive(Connection conn) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.setMaxRows(1);
            // setMaxRows(1) keeps the test read small on large tables.
            stmt.execute(TEST_QUERY);
            return true;
        }
        catch (SQLException se) {
            String msg = se.getMessage();
            // Only an error whose message contains "close" (case-insensitive) counts as dead. Any
            // other error, such as a missing test table, keeps the connection.
            if (msg != null && msg.toLowerCase().indexOf("close") >= 0) {
                Logger.err.println(LOG_ID + "check SQLError " + se.getMessage());
                return false;
            }
            Logger.warn.println(LOG_ID + "check SQLError " + TEST_QUERY + " " + se.getMessage()); // close 관련 오류를 제외한 나머지는 True를 리턴한다.

            return true;
        }
        finally {
            try {
                // If createStatement failed, stmt is null. The resulting NullPointerException is
                // swallowed by the catch below.
                stmt.close();
            }
            catch (Exception e) {}
        }
    }

    private synchronized void clearDeadConnection() {
        Logger.info.println(LOG_ID + "clearDeadConnection size:" + this.size());

        int poolSize = this.size();
        for (int i = 0; i < poolSize; i++) {
            CacheConnection con = super.poll();
            
            // 커넥션에 문제가 있다면 클로징한다.
            if (!isConnectionLive(con)) {
                try {
                    if (!con.isClosed()) {
                        con.closeConnection();
                    }
                }
                catch (Exception e) {
                    ;
                }

            }
            else
                super.offer(con);
        }

        // 전체 Connection 개수를 점검 전 Pool 크기로 맞춘다.
        totalPoolConnNum.set(poolSize);

        Logger.info.println(LOG_ID + "clearDeadConnection complete. size:" + this.size());
    }

    public synchronized void clearConnections() {
        while (super.size() > 0) {
            try {
                CacheConnection conn = super.poll();
                abandonConnection(conn);
            }
            catch (Exception e) {}
        }
        // Reset even while connections are checked out. The next getConnection then sees 0 and
        // calls init(false).
        totalPoolConnNum.set(0);
    }

    int getTotalPoolingCount() {
        return totalPoolConnNum.get();
    }

    public static void stopExecute() {
        ConnectionPool.isExecute = false;
    }

    public synchronized void abandonConnection(CacheConnection c) throws SQLException {
        // The count is lowered before closing, so it drops even when closeConnection throws.
        totalPoolConnNum.addAndGet(-1);
        c.closeConnection();
    }

    // =====================================
    // private/protected methods.
    // =====================================
    /**
     * TransactionIsolation을 셋팅한다.
     * 
     * @param conn
     * @param transInfo
     * @throws SQLException
     */
    private void setTransactionIsolation(Connection conn, String transInfo) throws SQLException {
        // A null or unrecognised name leaves the driver's default isolation in place.
        if ("TRANSACTION_NONE".equals(transInfo)) {
            conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
        }
        else if ("TRANSACTION_READ_COMMITTED".equals(transInfo)) {
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
        else if ("TRANSACTION_READ_UNCOMMITTED".equals(transInfo)) {
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }
        else if ("TRANSACTION_REPEATABLE_READ".equals(transInfo)) {
            conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        }
        else if ("TRANSACTION_SERIALIZABLE".equals(transInfo)) {
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }
    }

    /**
     * Pool의 첫번째 Connection을 꺼내서 리턴한다. <br/>
     */
    private synchronized CacheConnection getFirstConnection() {
        try {
            CacheConnection conn = super.poll();
            // Counts connections held outside the queue. putConnection subtracts it again.
            releaseConnNum.addAndGet(1);
            return conn;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Connection을 Pool에 되돌린다. <br/>
     * 
     * @param c
     */
    public synchronized void putConnection(CacheConnection c) {
        this.push(c);
        releaseConnNum.addAndGet(-1);
    }

    /**
     * Connection Pool에 존재하는 Connection을 리턴한다. <br/>
     * connTimeout 내에 Connection을 얻지 못하면 SQLException을 던진다.
     * 
     * @param url Connection URL.
     * @param info Connection 생성을 위한 정보.
     * @throws SQLException
     */
    public Connection getConnection(String url, Properties info) throws SQLException {
        // A total of 0, at start-up or after clearConnections, rebuilds the pool with initSize
        // connections.
        if (totalPoolConnNum.get() == 0)
            init(false);

        boolean isDebug = Configuration.lookup("/db").getBoolean("debug", false);
        if (isDebug)
            Logger.sys.println(LOG_ID + "*GET  SIZE:" + super.size() + " TOT:" + totalPoolConnNum.get() + " MAX:" + dbPoolConfig.getMaxSize());

        try {
            String key = ConnectionPool.getPoolingKey(url, info);

            // DB별 connection 대기시간을 조회한다. 
            int connTimeout = dbPoolConfig.getTimeout();

            // 풀링되어 있는 Connection이 있으면 우선 사용한다.

            if (super.size() > 0) {
                waitConnNum.addAndGet(1);

                try {
                    // This can wait the full timeout if another thread empties the queue first.
                    // Together with the wait below, the worst case is about twice connTimeout. For
                    // example, 3000 ms becomes about 6000 ms, plus connection time.
                    CacheConnection c = super.poll(connTimeout, TimeUnit.MILLISECONDS);
                    if (c != null) {
                        releaseConnNum.addAndGet(1);
                        c.markTimestemp(); // 체크 타임스탬프 갱신.
                        c.markGetConnection();

                        return c;
                    }
                }
                catch (InterruptedException e) {}
                finally {
                    waitConnNum.addAndGet(-1);
                }
            }

            // Pool의 모든 Connection이 이미 사용중일 경우 새로운 Connection을 생성하고
            // 생성된 Connectiond의 갯수가 MAX값을 넘지 않으면 해당 Connection을 사용한다.
            // totalPoolConnNum에 Synchronize를 걸고 수행하여 max값을 초과하지 않도록 한다.
            synchronized (totalPoolConnNum) {
                // Locking totalPoolConnNum serialises growth between threads, so the total cannot
                // exceed maxSize.
                if (totalPoolConnNum.get() < dbPoolConfig.getMaxSize()) {
                    // 새로운 Connection을 생성한다.
                    Connection c = null;
                    CacheConnection cc = null;

                    for (int j = 0; j < dbPoolConfig.getIncrement(); j++) {
                        // A slot is reserved before connecting and released if connecting fails.
                        // For example, with total 8, max 10 and increment 5, two connections are
                        // made (9, 10). The third reservation reaches 11 and is undone.
                        totalPoolConnNum.addAndGet(1);

                        if (totalPoolConnNum.get() > dbPoolConfig.getMaxSize()) {
                            totalPoolConnNum.addAndGet(-1);
                            break;
                        }

                        try {
                            // Uses the url and info passed by the caller, not the fields stored at
                            // construction.
                            c = DriverManager.getConnection(url, getNewProps(info));
                        }
                        catch (SQLException sqle) {
                            totalPoolConnNum.addAndGet(-1);
                            throw sqle;
                        }

                        setTransactionIsolation(c, dbPoolConfig.getTransaction());

                        Logger.info.println(LOG_ID + "create new connection. " + totalPoolConnNum);

                        cc = new CacheConnection(key, c, dbPoolConfig.getPoolName());

                        // New connections go into the queue instead of being returned directly.
                        // The caller picks one up in the poll below, and another waiting thread
                        // may take it first.
                        this.push(cc);
                    }
                }
            }

            // 위에서 pool에서 얻지 못한 경우 pool에 Connection이 들어올 때까지 connTimeout 동안 기다린다.
            CacheConnection c = null;
            waitConnNum.addAndGet(1);
            try {
                // An interrupt is swallowed and ends up as the timeout SQLException. Polling
                // clears the thread's interrupt status.
                c = super.poll(connTimeout, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {} // do nothing
            finally {
                waitConnNum.addAndGet(-1);
            }

            // connection timeout 발생
            if (c == null)
                throw new SQLException("[ConnectionPool] getConnection timeout. " + connTimeout);

            releaseConnNum.addAndGet(1);
            c.markTimestemp(); // 체크 타임스탬프 갱신.
            c.markGetConnection();

            return c;
        }
        catch (Error e) {
            throw e;
        }
    }

    public CacheConnection push(CacheConnection item) {
        if (item == null)
            return null;

        // A full queue makes offer return false, and that result is ignored. The item is returned
        // either way.
        super.offer(item);
        return item;
    }
}
