/*
 * Tests the pool's cycle of handing out and taking back connections against a live database, using
 * a one-connection pool named CP that is built afresh for each test from the DEFAULT pool's
 * settings. A connection goes out through getConnection or openConnection and comes back through
 * setConnection, which makes it idle again, and closeConnection closes the idle ones. The tests
 * also show which setters close idle connections and how isPrefixedNames follows that. The last
 * test shows how the waiting strategy picks up a connection that another thread puts back.
 */
package app.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionPoolTest {
    private DatabaseContext pool;

    /** A pool of one connection, made with the DEFAULT pool's settings. */
    @Before
    public void createPool() throws Exception {
        DatabaseContext def = PoolRegistry.getDefault();
        pool = PoolRegistry.create("CP", def.getSchema(), def.getPassword(), 1);
    }

    @After
    public void removePool() {
        // removePool hands back the pool it unregistered, so its idle connections can be closed
        // here; because this runs after every test, no CP pool carries over into the next one.
        PoolRegistry.removePool("CP").closeConnection();
    }

    @Test
    public void connections() throws Exception {
        Connection idle = pool.getConnection();
        assertTrue(idle.isValid(1));
        // With the only connection still out, getConnection still returns a connection, and it is
        // a different object.
        Connection opened = pool.getConnection();
        assertNotNull(opened);
        assertNotSame(idle, opened);

        pool.setConnection(idle);
        assertSame(idle, pool.openConnection(ConnectionStrategy.WAIT_FOR_CONNECTION));
        pool.setConnection(idle);
        // Only idle is back in the pool here; opened was never returned, so it has to be closed by
        // hand.
        pool.closeConnection();
        assertTrue(idle.isClosed());
        opened.close();

        // After closeConnection the pool connects again, and the test expects isPrefixedNames to
        // be true and a valid connection to follow.
        pool.connectWithRetries(1);
        assertTrue(pool.isPrefixedNames());
        assertTrue(pool.getConnection().isValid(1));
    }

    @Test
    public void connectionsFailingValidationAreNotHandedOut() throws Exception {
        Connection c = pool.getConnection();
        pool.setConnection(c);
        // While this query fails, the pool passes over the idle connection and hands out another
        // one.
        pool.setSchema("SELECT 1 FROM no_such_table");
        Connection other = pool.getConnection();
        assertNotSame(c, other);

        pool.setSchema("SELECT 1");
        pool.setConnection(other);
        assertSame(other, pool.getConnection());

        // A closed connection that is put back must not be handed out again.
        other.close();
        pool.setConnection(other);
        Connection fresh = pool.getConnection();
        assertNotSame(other, fresh);
        assertFalse(fresh.isClosed());
    }

    @Test
    public void newUrlOrUserClosesIdleConnections() throws Exception {
        Connection c = pool.getConnection();
        pool.setConnection(c);
        // Setting the same value leaves the pool connected; a changed value closes the idle
        // connection and clears isPrefixedNames until initialize runs.
        pool.setUrl(pool.getSchema());
        assertTrue(pool.isPrefixedNames());
        pool.setUrl(pool.getSchema() + "&connectTimeout=5000");
        assertTrue(c.isClosed());
        assertFalse(pool.isPrefixedNames());

        pool.initialize();
        assertTrue(pool.isPrefixedNames());
        c = pool.getConnection();
        pool.setConnection(c);
        // As with setUrl, only a changed value closes the idle connection.
        pool.setUser(pool.getPassword());
        assertFalse(c.isClosed());
        pool.setUser("other.Driver");
        assertTrue(c.isClosed());
        assertFalse(pool.isPrefixedNames());
    }

    @Test
    public void waitingStrategyTakesAConnectionPutBackMeanwhile() throws Exception {
        Connection c = pool.getConnection();
        Thread giver = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            pool.setConnection(c);
        });
        giver.start();
        // openConnection blocks until the other thread puts c back about 100 ms later, and then
        // returns that same connection.
        assertSame(c, pool.openConnection(ConnectionStrategy.WAIT_FOR_CONNECTION));
        giver.join();

        // With c still out and nothing put back, the wait ends with null rather than a new
        // connection.
        assertNull(pool.openConnection(ConnectionStrategy.WAIT_FOR_CONNECTION));
        c.close();
    }
}
