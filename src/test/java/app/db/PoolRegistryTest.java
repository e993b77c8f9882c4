/*
 * Tests how PoolRegistry builds, caches and drops named pools, either from a properties file with
 * URL, DRIVER and NUMCONNECTIONS keys or from direct arguments. Settings files are written into a
 * temporary folder that JUnit clears after each test. A name that is already registered returns
 * the same pool on later lookups. A failed load or create returns null and registers nothing.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoolRegistryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text to a new temporary file and returns its path, for PoolRegistry.load to read.
     */
    private String settings(String text) throws Exception {
        File f = folder.newFile();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    @Test
    public void poolFromSettings() throws Exception {
        DatabaseContext pool = PoolRegistry.getDefault();
        assertNotNull(pool);
        assertTrue(pool.isPrefixedNames());
        // The registry caches pools by name, so asking for DEFAULT again returns the instance that
        // getDefault made.
        assertSame(pool, PoolRegistry.getPool("DEFAULT", 1));

        Connection con = pool.getConnection();
        ResultSet rs = con.createStatement().executeQuery("SELECT DATABASE()");
        assertTrue(rs.next());
        // The default settings point at a database named backend.
        assertEquals("backend", rs.getString(1));
        SqlHelper.closeStatement(rs.getStatement(), rs);
        pool.setConnection(con);
    }

    @Test
    public void missingSettingsGiveNullAndRegisterNothing() throws Exception {
        // A file that does not exist yields null and leaves the name unregistered; the files below
        // that lack URL or DRIVER behave the same way.
        assertNull(PoolRegistry.load("NOFILE", "no-such-dbpool.properties", 1));
        assertNull(PoolRegistry.instance().get("NOFILE"));

        assertNull(PoolRegistry.load("NOURL", settings("DRIVER=org.mariadb.jdbc.Driver\n"), 1));
        assertNull(PoolRegistry.instance().get("NOURL"));
        String url = PoolRegistry.getDefault().getSchema();
        assertNull(PoolRegistry.load("NODRIVER", settings("URL=" + url + "\n"), 1));
        assertNull(PoolRegistry.instance().get("NODRIVER"));
    }

    @Test
    public void numConnectionsOverridesOnlyWhenPositive() throws Exception {
        DatabaseContext def = PoolRegistry.getDefault();
        String base = "URL=" + def.getSchema() + "\nDRIVER=" + def.getPassword() + "\n";

        // A pool asked for no connections stays unconnected unless the file gives a positive count.
        assertTrue(PoolRegistry.load("NUM2", settings(base + "NUMCONNECTIONS=2\n"), 0)
                .isPrefixedNames());
        // A count of 0 in the file does not override the requested 1, so the pool still connects.
        assertTrue(PoolRegistry.load("NUM0", settings(base + "NUMCONNECTIONS=0\n"), 1)
                .isPrefixedNames());
        // A count that is not a number is ignored in the same way.
        assertTrue(PoolRegistry.load("NUMABC", settings(base + "NUMCONNECTIONS=abc\n"), 1)
                .isPrefixedNames());
    }

    @Test
    public void poolByHand() throws Exception {
        DatabaseContext def = PoolRegistry.getDefault();
        DatabaseContext pool = PoolRegistry.create("HAND", def.getSchema(), def.getPassword(), 1);
        assertTrue(pool.isPrefixedNames());
        // An existing name wins: create returns the registered pool and ignores the null URL and
        // driver.
        assertSame(pool, PoolRegistry.create("HAND", null, null, 1));
        assertSame(pool, PoolRegistry.getPool("HAND"));

        assertSame(pool, PoolRegistry.removePool("HAND"));
        assertNull(PoolRegistry.instance().get("HAND"));
        // Removing a pool only unregisters it; closing its connections is left to the caller.
        pool.closeConnection();

        // Without a URL, create returns null and registers nothing.
        assertNull(PoolRegistry.create("NOURL", null, def.getPassword(), 1));
        assertNull(PoolRegistry.instance().get("NOURL"));
    }
}
