/*
 * Tests CacheDriver, which serves pooled wrapper connections for URLs of the form
 * jdbc:cache:h2:<pool name>. Pools come from pool(), which registers a small H2 in-memory pool, or
 * from the configuration that TestApp.start loads. The tests cover reuse after close, growth up to
 * the maximum, wait timeouts, replacing failed or dead connections, concurrent first connects and
 * failed creation. Pool state is read through GateControlServlet's healthcheck output, which
 * healthcheck() gets by calling the servlet with proxy requests. The state is also driven directly
 * through reflection on the driver's static pool map.
 */
package fenlevex.db.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import corelogic.servlet.GateControlServlet;

import fenlevex.TestApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pools registered here (at most 2 connections, 200 ms wait) on an in-memory H2 database. */
class CacheDriverTest {

    /**
     * One driver instance is shared by all tests; each test gets its connections from it by pool
     * name.
     */
    private static final CacheDriver driver = new CacheDriver();

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * Registers a pool named after the test. It starts with 1 connection, grows to at most 2 and
     * waits 200 ms for a free one. The config is returned so a test can change it after
     * registration; the tests rely on the pool seeing those changes.
     */
    private static PoolConfig pool(String name) throws SQLException {
        PoolConfig cfg = new PoolConfig();
        cfg.setPoolName(name);
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive when its last connection closes,
        // so a table made through one pooled connection is still there for the next.
        cfg.setUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        cfg.setDriverName("org.h2.Driver");
        cfg.setInitSize(1);
        cfg.setMaxSize(2);
        cfg.setTimeout(200);
        CacheDriver.registConnectionPool(name, cfg);
        return cfg;
    }

    @Test
    void connectionsComeFromThePoolAndGoBackOnClose() throws Exception {
        pool("back");
        Connection c = driver.connect("jdbc:cache:h2:back", null);
        Statement st = c.createStatement();
        assertInstanceOf(CacheStatement.class, st);
        st.executeUpdate("CREATE TABLE T (ID INT)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?)");
        assertInstanceOf(CachePreparedStatement.class, ps);
        ps.setInt(1, 7);
        assertEquals(1, ps.executeUpdate());
        c.close();
        // The second close must not add the same connection to the idle list again; otherwise two
        // later connects could both receive it.
        c.close(); // a second close does not put it back twice

        // The only idle connection is c, so the next connect returns that same wrapper; the one
        // after it makes the pool grow to its second connection.
        Connection again = driver.connect("jdbc:cache:h2:back", null);
        assertSame(c, again);
        Connection other = driver.connect("jdbc:cache:h2:back", null);
        assertNotSame(c, other);
        // Both pooled connections open the same named in-memory database, so the row inserted
        // through c is visible here.
        ResultSet rs = other.createStatement().executeQuery("SELECT ID FROM T");
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        again.close();
        other.close();
    }

    @Test
    void driverManagerServesTheConfiguredPoolByItsCacheUrlOnly() throws Exception {
        // No pool named sample is registered by pool(); this test relies on the configuration
        // loaded by TestApp.start. DriverManager reaches CacheDriver through the cache URL.
        Connection c = DriverManager.getConnection("jdbc:cache:h2:sample");
        assertInstanceOf(CacheConnection.class, c);
        c.createStatement().executeUpdate("CREATE TABLE DM_T (ID INT)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO DM_T VALUES (?)");
        ps.setInt(1, 5);
        ps.executeUpdate();
        ResultSet rs = c.prepareStatement("SELECT ID FROM DM_T").executeQuery();
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        // The sample line's third figure is 1 while c is held and 0 after it is closed.
        assertTrue(healthcheck("101").contains("sa 10 1 "));
        c.close();
        assertTrue(healthcheck("101").contains("sa 10 0 "));
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:cache:h2:nosuchpool"));
        assertEquals("[JDBC Pool:nosuchpool] info not exist.", e.getMessage());
        // A plain H2 URL is served by H2 itself, so the result is not a pooled wrapper.
        Connection other = DriverManager.getConnection("jdbc:h2:mem:sample", "sa", "");
        assertFalse(other instanceof CacheConnection);
        other.close();
    }

    @Test
    void growsToItsMaximumThenTimesOut() throws Exception {
        pool("max");
        Connection c1 = driver.connect("jdbc:cache:h2:max", null);
        Connection c2 = driver.connect("jdbc:cache:h2:max", null);
        assertNotSame(c1, c2);
        // Both allowed connections are held, so a third connect waits the configured 200 ms and
        // fails; the message carries that timeout.
        SQLException e = assertThrows(SQLException.class, () -> driver.connect("jdbc:cache:h2:max", null));
        assertEquals("[ConnectionPool] getConnection timeout. 200", e.getMessage());
        assertTrue(healthcheck("101").contains("ma 2 2 2 100\n"));
        // The same fully used pool that passes at cut 101 makes the check fail at cut 100. The
        // servlet throws in that case, and healthcheck returns the exception message.
        assertEquals("FAIL HEALTHCHECK", healthcheck("100"));
        c2.close();
        // Closing c2 frees a slot, and the next connect returns that same wrapper instead of
        // waiting.
        assertSame(c2, driver.connect("jdbc:cache:h2:max", null));
        c1.close();
        c2.close();
    }

    @Test
    void abandonedConnectionIsReplaced() throws Exception {
        pool("abandon").setIncrement(2); // the second connection would make a third, past the maximum
        Connection c1 = driver.connect("jdbc:cache:h2:abandon", null);
        Connection c2 = driver.connect("jdbc:cache:h2:abandon", null);
        // A statement on c1 fails. Closing c1 afterwards does not return it for reuse: it reports
        // closed, and the next connect gets a different connection.
        assertThrows(SQLException.class, () -> c1.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE"));
        c1.close();
        assertTrue(c1.isClosed());
        assertTrue(healthcheck("101").contains("ab 2 1 1 50\n"));
        Connection c3 = driver.connect("jdbc:cache:h2:abandon", null);
        assertNotSame(c1, c3);
        assertFalse(c3.isClosed());
        c2.close();
        c3.close();
    }

    @Test
    void idleCheckDropsADeadConnectionSoThePoolCanReplaceIt() throws Exception {
        PoolConfig cfg = pool("dead");
        // The pool gets a refresh interval and a table to test connections with, which the idle
        // check run below uses.
        cfg.setRefreshMin(1);
        cfg.setTestTableName("INFORMATION_SCHEMA.USERS");
        Connection c1 = driver.connect("jdbc:cache:h2:dead", null);
        Connection c2 = driver.connect("jdbc:cache:h2:dead", null);
        // unwrap gives the underlying H2 connection; closing it leaves the wrapper returned to the
        // pool holding a dead connection.
        c1.unwrap(Connection.class).close(); // the database ended it
        c1.close();
        c2.close();
        Thread.sleep(5);
        // The idle check is run directly through the private static pool map, keyed by the
        // config's pooling key, so the test does not wait for a scheduled run.
        java.lang.reflect.Field pools = CacheDriver.class.getDeclaredField("connPoolMap");
        pools.setAccessible(true);
        ((Map<?, ConnectionPool>) pools.get(null)).get(cfg.getPoolingKey()).runSelectJob();
        // After the check, the de line reads 2 0 1 0, the state after the check has dealt with the
        // dead connection.
        assertTrue(healthcheck("101").contains("de 2 0 1 0\n"));
        // Two working connections come back, so the dead one was replaced rather than handed out.
        Connection c3 = driver.connect("jdbc:cache:h2:dead", null);
        Connection c4 = driver.connect("jdbc:cache:h2:dead", null);
        assertFalse(c3.isClosed() || c4.isClosed());
        c3.close();
        c4.close();
    }

    @Test
    void twoFirstConnectsToAConfiguredPoolBothGetAConnection() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Twenty rounds make the race more likely to show. Each round stops the sample pool when
        // it exists, so both threads start against a pool that is not yet running.
        for (int i = 0; i < 20; i++) {
            if (CacheDriver.isExistPoolConfig("sample"))
                CacheDriver.stopConnectionPooling("sample");
            // The barrier releases both threads together, so their first connects overlap; f.get
            // rethrows if either connect failed.
            CyclicBarrier together = new CyclicBarrier(2);
            Callable<Connection> connect = () -> {
                together.await();
                return driver.connect("jdbc:cache:h2:sample", null);
            };
            for (Future<Connection> f : threads.invokeAll(List.of(connect, connect)))
                f.get().close();
        }
        threads.shutdown();
    }

    @Test
    void aNewConnectionThatFailsIsNotCounted() throws Exception {
        PoolConfig cfg = pool("late");
        cfg.setInitSize(0);
        cfg.setMaxSize(1);
        // IFEXISTS=TRUE makes H2 refuse to create the database, so the first connect fails when
        // the pool creates a connection.
        cfg.setUrl("jdbc:h2:mem:late;IFEXISTS=TRUE"); // no such database yet
        assertThrows(SQLException.class, () -> driver.connect("jdbc:cache:h2:late", null));
        // This creates the database and keeps it open, so the next pooled connect can succeed.
        DriverManager.getConnection("jdbc:h2:mem:late;DB_CLOSE_DELAY=-1").close();
        // With a maximum of 1, this connect works only if the failed attempt did not use up the
        // pool's single slot.
        driver.connect("jdbc:cache:h2:late", null).close();
    }

    /** GateControlServlet's ?healthcheck=true&amp;cut=percent: a line per pool, or "FAIL HEALTHCHECK". */
    private static String healthcheck(String cut) throws Exception {
        // The servlet is created and initialised for each call, so the report reflects the pools
        // as they are at that moment.
        GateControlServlet servlet = new GateControlServlet();
        servlet.init(null);
        Map<String, String> params = Map.of("healthcheck", "true", "cut", cut);
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // getParameter answers from params by name; every other request method returns null.
        Object req = proxy(javax.servlet.http.HttpServletRequest.class, m -> m.equals("getParameter") ? params : null);
        Object resp = proxy(javax.servlet.http.HttpServletResponse.class, m -> m.equals("getWriter") ? writer : null);
        try {
            servlet.service((ServletRequest) req, (ServletResponse) resp);
        } catch (javax.servlet.ServletException e) {
            // A failing health check is reported by the servlet as a ServletException; its message
            // is returned so callers compare it like normal output.
            return e.getMessage();
        }
        writer.flush();
        // Carriage returns are removed so the assertions can match lines ending in \n on any
        // platform.
        return out.toString().replace("\r", "");
    }

    /**
     * Builds a proxy for the given interface that answers each call by method name. A Map answer
     * is looked up with the call's first argument; any other answer, null included, is returned as
     * is.
     */
    private static Object proxy(Class<?> type, java.util.function.Function<String, Object> answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object v = answer.apply(m.getName());
            return v instanceof Map ? ((Map<?, ?>) v).get(a[0]) : v;
        });
    }
}
