/*
 * Tests the transaction managers. The JTA test shuts down the shared application and starts one
 * from a minimal config whose /j2ee initial context is JtaInitialContextFactory. That factory
 * records begin, commit and rollback calls. The JDBC test checks that a nested manager shares the
 * root manager's connections and that the root's commit closes all of them.
 */
package fenlevex.service.transaction;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.CoreApplication;
import fenlevex.TestApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JtaInitialContextFactory;

/** CoreApplication started with the JTA stand-in as its /j2ee initial context; the JDBC manager on H2 connections. */
class JtaTransactionManagerTest {

    @Test
    void jtaStandInGivesTransactionsThatBeginCommitAndRollBack(@TempDir Path dir) throws Exception {
        boolean wasRunning;
        // getInstance throws IllegalArgumentException when no shared application exists; that case
        // counts as not running.
        try {
            CoreApplication shared = CoreApplication.getInstance();
            wasRunning = shared.isRunning();
            shared.shutdown();
        } catch (IllegalArgumentException e) {
            wasRunning = false;
        }
        Files.writeString(dir.resolve("beans.xml"), "<beans/>");
        // The config has only a log directory, an empty beans file and the j2ee initial context,
        // so transactions go through the recording factory.
        Files.writeString(dir.resolve("config.xml"), "<config><log dir=\"" + dir + "/log\"/>"
                + "<beans><configLocation>./beans.xml</configLocation></beans>"
                + "<j2ee initialContext=\"" + JtaInitialContextFactory.class.getName() + "\" providerURL=\"\"/></config>");
        CoreApplication app = CoreApplication.getInstance(dir.resolve("config.xml").toString());
        try {
            app.startup();
            // The record is cleared after startup so only this test's calls are compared.
            JtaInitialContextFactory.RECORD.clear();
            TransactionManager tx = app.getTransactionManager();
            assertInstanceOf(JtaTransactionManager.class, tx);
            tx.begin();
            // a nested manager leaves the running transaction to the first
            TransactionManager nested = app.getTransactionManager();
            nested.begin();
            nested.commit();
            tx.commit();
            tx = app.getTransactionManager();
            tx.begin();
            tx.rollback();
            // The nested begin and commit add nothing; only the outer manager's calls reach the
            // transaction.
            assertEquals(List.of("begin", "commit", "begin", "rollback"), JtaInitialContextFactory.RECORD);
        } finally {
            app.shutdown();
            // The shared application is restarted only if it was running before the test.
            if (wasRunning) {
                TestApp.start();
            }
        }
    }

    @Test
    void jdbcNestedManagerSharesTheRootConnectionsAndAllAreClosed() throws Exception {
        JdbcTransactionManager root = new JdbcTransactionManager(), nested = new JdbcTransactionManager();
        root.begin();
        // Both managers begin on the same thread, so the nested one works inside the root's
        // transaction.
        nested.begin();
        Connection first = DriverManager.getConnection("jdbc:h2:mem:tx"), second = DriverManager.getConnection("jdbc:h2:mem:tx");
        root.setConnection("ds", first);
        // A connection set on the root manager is visible by the same name through the nested one.
        assertSame(first, nested.getConnection("ds"));
        nested.setConnection("ds", second);
        // With closing turned on, the root's commit closes the root's connection and the one the
        // nested manager set.
        root.connectionCloseNeed(true);
        root.commit();
        assertTrue(first.isClosed());
        assertTrue(second.isClosed());
    }
}
