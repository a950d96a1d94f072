/*
 * Runs the system/bld BLDs by name and through a hand-opened Connection, and calls the BLD manager
 * bean directly. The tests cover an insert read back by list, a transaction whose second insert
 * fails and is rolled back, the BLD index built by refresh and searched by table name, and
 * statement-kind detection in optimze. Each insert test uses its own sqlInfo word, so list counts
 * only that test's rows.
 */
package corelogic.adapter.dbms;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import corelogic.spi.admin.DbmsBldManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped system/bld BLDs on the sample pool, run by name. */
class DbmsProcessorTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * Builds one insert row. The name is derived from bldId so list can check both columns, and
     * sqlInfo gets a trailing space after the table word.
     */
    private static DataSet row(String bldId, String sqlInfo) {
        DataSet in = new DataSet();
        in.put("bldId", bldId);
        in.put("name", "n:" + bldId);
        in.put("sqlInfo", sqlInfo + " ");
        return in;
    }

    /**
     * Looks up BLD rows by sqlInfo word; for example, list("T_DBMS_A") is expected to return only
     * the row inserted with that word.
     */
    private static DataSet list(String word) {
        return new InteractionBean().execute("system/bld/list", sqlInfo(word));
    }

    @Test
    void insertsAndSelectsWithBoundParameters() {
        new InteractionBean().execute("system/bld/insert", row("test/a", "T_DBMS_A"));
        DataSet out = list("T_DBMS_A");
        assertEquals(1, out.getCount("bldId"));
        assertEquals("test/a", out.getText("bldId"));
        assertEquals("n:test/a", out.getText("name"));
    }

    @Test
    void failingBldInTransactionRollsBackItsEarlierInsert() {
        // The connection is opened by hand so both inserts share one transaction; the finally
        // block rolls back and closes it even when an assertion fails.
        Connection conn = CoreApplication.getInstance().getConnectionFactory().getConnection();
        conn.beginTransaction();
        try {
            Interaction interaction = conn.createInteraction();
            interaction.execute("system/bld/insert", row("test/b", "T_DBMS_B"));
            DataSet tooLong = row("test/c", "T_DBMS_B");
            // A type value of 41 characters, which the insert is expected to reject with a
            // ResourceException after the first row is already written.
            tooLong.put("type", "x".repeat(41));
            assertThrows(ResourceException.class, () -> interaction.execute("system/bld/insert", tooLong));
        } finally {
            conn.rollbackTransaction();
            conn.close();
        }
        // Checked after rollback through a fresh InteractionBean: zero rows means the first,
        // successful insert was undone as well.
        assertEquals(0, list("T_DBMS_B").getCount("bldId"));
    }

    @Test
    void refreshAllIndexesShippedBldsAndSearchFindsThemByTable() {
        DbmsBldManager manager = (DbmsBldManager) CoreApplication.getInstance().getBean("corelogic.bldManager");
        assertTrue(manager.refreshAll());
        assertTrue(manager.refresh("system/bld/list"));
        // Three shipped BLDs mention bld_info. Index 0 is the delete BLD, and its crudInfo keeps a
        // trailing space.
        DataSet found = manager.search(sqlInfo("bld_info"));
        assertEquals(3, found.getCount("bldId"));
        assertEquals("system/bld/delete", found.getText("bldId", 0));
        assertEquals("DELETE ", found.getText("crudInfo", 0));
        assertEquals("dbms", found.getText("type", 2));
        assertEquals(0, manager.search(sqlInfo("NO_SUCH_TABLE")).getCount("bldId"));
    }

    @Test
    void selectForUpdateIsIndexedAsSelect() {
        DbmsBldManager manager = (DbmsBldManager) CoreApplication.getInstance().getBean("corelogic.bldManager");
        Set<String> kinds = new HashSet<String>();
        // optimze returns the leading statement kind and adds it to the kinds set. FOR UPDATE
        // still counts as SELECT, and the set gathers both kinds over the two calls.
        assertEquals("SELECT", manager.optimze("SELECT A FROM T WHERE B = :b FOR UPDATE", new HashSet<String>(), kinds));
        assertEquals("UPDATE", manager.optimze("UPDATE T SET A = :a", new HashSet<String>(), kinds));
        assertEquals(Set.of("SELECT", "UPDATE"), kinds);
    }

    private static DataSet sqlInfo(String word) {
        DataSet in = new DataSet();
        in.put("sqlInfo", word);
        return in;
    }
}
