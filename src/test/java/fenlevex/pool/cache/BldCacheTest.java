/*
 * Tests result caching of BLD runs. BLD files are copied to target/test-bld, and the application's
 * BLD root points there while the tests run; it is restored afterwards. run() executes a BLD with
 * a NAME and returns its RUN value. RUN changes on each real execution, so an equal result means
 * the answer came from the cache. The tests cover cache keys, copies of outputs, reload on file
 * change, expiry, the entry limit and group reset.
 */
package fenlevex.pool.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.pool.cache.jcs.CacheManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BLD result caches (cache/cached.xml: 2 entries of 1 s, group "test"), BLD root target/test-bld. */
class BldCacheTest {
    static File root = new File("target/test-bld");
    static String shippedRoot;

    @BeforeAll
    static void start() throws Exception {
        CoreApplication app = TestApp.start();
        // The configured root is kept so restore() can put it back for later test classes.
        shippedRoot = app.getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY);
        new File(root, "cache").mkdirs();
        for (String name : new String[] {"cached", "reset"}) {
            // The files are copied so a test can change a file's modified time without touching
            // the sources.
            Files.copy(new File("src/test/resources/bld/cache/" + name + ".xml").toPath(), new File(root, "cache/" + name + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, root.getAbsolutePath());
    }

    @AfterAll
    static void restore() {
        TestApp.start().setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, shippedRoot);
    }

    /** The run number the BLD answers for this NAME. */
    static String run(String bld, String name) {
        DataSet in = new DataSet();
        in.put("NAME", name);
        return new InteractionBean().execute(bld, in).getText("RUN");
    }

    @Test
    void repeatedInputIsAnsweredFromCache() {
        assertEquals(run("cache/cached", "a"), run("cache/cached", "a"));
        // Different NAME values are different cache keys, so b and c each run the BLD.
        assertNotEquals(run("cache/cached", "b"), run("cache/cached", "c"));
    }

    @Test
    void cacheKeepsItsOwnCopyOfTheOutput() {
        DataSet in = new DataSet();
        in.put("NAME", "o");
        DataSet out = new InteractionBean().execute("cache/cached", in);
        String first = out.getText("RUN");
        // The caller changes its own output after the call; the cached result must stay as first
        // returned.
        out.put("RUN", "changed by the caller");
        assertEquals(first, run("cache/cached", "o"));
    }

    @Test
    void bldReadAgainStartsWithAnEmptyCache() {
        String first = run("cache/cached", "n");
        File bld = new File(root, "cache/cached.xml");
        // The modified time moves forward by 2 s so the BLD counts as changed; it is read again
        // with an empty cache.
        bld.setLastModified(bld.lastModified() + 2000);
        assertNotEquals(first, run("cache/cached", "n"));
    }

    @Test
    void entryExpiresAfterItsTime() throws Exception {
        String first = run("cache/cached", "e");
        // 1100 ms is past the 1 s lifetime, so the entry is gone and the BLD runs again.
        Thread.sleep(1100);
        assertNotEquals(first, run("cache/cached", "e"));
    }

    @Test
    void keepsAtMostMaxnumEntries() {
        String x = run("cache/cached", "x");
        String y = run("cache/cached", "y");
        // Adding z to two entries drops one; x, entered first, is the one that goes, while y is
        // still answered from cache.
        run("cache/cached", "z");
        assertEquals(y, run("cache/cached", "y"));
        assertNotEquals(x, run("cache/cached", "x"));
        // The cache is named by group and BLD name, test.cached, and still holds only 2 entries.
        assertEquals(2, ((CacheManagerImpl) CacheManagerFactory.getInstance().getCacheManager("test.cached")).size());
    }

    @Test
    void resetBldClearsItsGroup() {
        String r = run("cache/cached", "r");
        // Running the reset BLD empties the test group, so r runs again.
        run("cache/reset", "");
        assertNotEquals(r, run("cache/cached", "r"));
    }
}
