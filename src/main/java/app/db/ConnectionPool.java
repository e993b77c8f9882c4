package app.db;

import com.metaforge.util.StringUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple connection pool. Idle connections are validated before they are
 * handed out; when none is left, a connection is obtained according to the
 * requested strategy.
 */
public class ConnectionPool implements Serializable, DatabaseContext {
    private static final long serialVersionUID = 1L;

    /**
     * JDBC url of the database we're accessing.
     */
    private String url;

    /**
     * driver class we're using to get a connection to the database
     */
    private String driverClass;

    private transient static final Logger LOG = Logger
            .getLogger(ConnectionPool.class.getName());

    /**
     * True only after connectWithRetries has opened all its connections. Cleared whenever the url
     * or driver class changes.
     */
    private transient boolean initialized;
    /**
     * Holds idle connections only; handed-out connections are not tracked. This set is also the
     * lock for the pool's state.
     */
    private final transient Set<Connection> connections;
    /**
     * When it is non-empty, it runs on every idle connection before that connection is handed out.
     */
    private String validationQuery;

    public static final String PROPERTIES_FILE = "dbpool.properties";
    public static final int DEFAULT_POOL_SIZE = 6;
    public static final ConnectionStrategy DEFAULT_STRATEGY = ConnectionStrategy.CREATE_NEW_CONNECTION;

    /**
     * Pause used by strategies other than CREATE_NEW_CONNECTION before the next attempt.
     */
    private static final int WAIT_MILLIS = 300;

    {
        connections = new HashSet<Connection>();
    }

    /**
     * default constructor.
     */
    ConnectionPool() {
        initialized = false;
    }

    /**
     * @param urlIn         JDBC url of the database
     * @param driverClassIn name of the driver class
     */
    ConnectionPool(final String urlIn, final String driverClassIn) {
        this();
        setUrl(urlIn);
        // setUser stores the driver class.
        setUser(driverClassIn);
    }

    /**
     * set the url of this instance of ConnectionPool
     *
     * @param urlIn string representation of URL
     */
    @Override
    public final void setUrl(final String urlIn) {
        synchronized (connections) {
            // The first assignment closes nothing, and setting the same value again is a no-op.
            if (null == url || !url.equals(urlIn)) {
                if (null != url) {
                    // Pooled connections belong to the old url, so they are closed and the pool
                    // must be connected again.
                    closeConnection();
                }
                initialized = false;
                url = urlIn;
            }
        }
    }

    /**
     * set the driver class for this instance of ConnectionPool
     *
     * @param driverClassIn string name of driver class
     */
    @Override
    public final void setUser(final String driverClassIn) {
        synchronized (connections) {
            // Same rule as setUrl: a changed driver class closes idle connections and clears
            // initialized.
            if (null == driverClass || !driverClass.equals(driverClassIn)) {
                if (null != driverClass) {
                    closeConnection();
                }
                initialized = false;
                driverClass = driverClassIn;
            }
        }
    }

    /**
     * set the validation query for this instance of ConnectionPool.
     *
     * @param validationQueryIn the validation query
     */
    @Override
    public void setSchema(final String validationQueryIn) {
        validationQuery = validationQueryIn;
    }

    /**
     * @return String the validation query.
     */
    @Override
    public String getTableName() {
        return validationQuery;
    }

    /**
     * get the driver class for this instance of ConnectionPool
     *
     * @return string name of driver class.
     */
    @Override
    public String getPassword() {
        return driverClass;
    }

    /**
     * get the url for this instance of ConnectionPool
     *
     * @return String
     */
    @Override
    public String getSchema() {
        return url;
    }

    /**
     * @return whether the pool has opened its initial connections.
     */
    @Override
    public boolean isPrefixedNames() {
        return initialized;
    }

    /**
     * Takes idle connections out of the pool until one is valid and passes
     * the validation query, if any.
     *
     * @return a valid connection, or null if none is left
     */
    private Connection takeValidConnection() {

        Connection result = null;
        boolean success = false;

        // Each connection is removed before it is checked. A failing one is dropped from the pool
        // and closed.
        Iterator<Connection> i = connections.iterator();
        while (!success && i.hasNext()) {
            result = i.next();
            i.remove();
            try {
                // isValid waits at most 1 second.
                if (result.isValid(1)) {
                    if (StringUtil.isEmpty(validationQuery)) {
                        success = true;
                    } else {
                        Statement st = null;
                        ResultSet rs = null;
                        try {
                            st = result.createStatement();
                            rs = st.executeQuery(validationQuery);
                            success = true;
                        } catch (SQLException sq) {
                            LOG.log(Level.WARNING, "Dead DB Connection purged.", sq);
                        } finally {
                            SqlHelper.closeStatement(st, rs, LOG);
                        }
                    }
                } else {
                    LOG.log(Level.INFO, "Stale or closed DB Connection purged.");
                }
            } catch (SQLException s) {
                // The connection is already removed, so the loop moves on to the next one.
                success = false; // iterate
            }
            if (!success) {
                try {
                    result.close();
                } catch (SQLException s) {
                    LOG.log(Level.FINE, "Exception closing connection.", s);
                }
            }
        }

        // result may still hold the last rejected connection, so success decides what is returned.
        return success ? result : null;
    }

    private Connection openNewConnection(ConnectionStrategy strategy) {
        Connection connection = null;

        // Only CREATE_NEW_CONNECTION opens a connection, using the url alone, so the url must
        // carry any credentials. Other strategies pause and return null so the caller tries the
        // pool again.
        switch (strategy) {
            case CREATE_NEW_CONNECTION:
                try {
                    connection = DriverManager.getConnection(url);
                } catch (SQLException s) {
                    LOG.log(Level.SEVERE, s.getLocalizedMessage(), s);
                }
                break;
            default:
                try {
                    connections.wait(WAIT_MILLIS);
                } catch (InterruptedException e) {
                    LOG.log(Level.WARNING, e.getLocalizedMessage(), e);
                }
        }

        return connection;
    }

    @Override
    public Connection getConnection() {
        return openConnection(DEFAULT_STRATEGY);
    }

    /**
     * get a connection from the pool. Only hands out open connections from
     * the pool. If there aren't any in the pool of available connections
     * then a connection is obtained according to the given strategy.
     *
     * @return Connection, or null if none could be obtained
     */
    @Override
    public Connection openConnection(ConnectionStrategy strategy) {
        Connection result = null;
        int tries = 0;

        // The lock is held across all attempts, including opening new connections, so other
        // callers block meanwhile.
        synchronized (connections) {
            // tries counts failed attempts. With DEFAULT_POOL_SIZE 6, the loop gives up and
            // returns null after the sixth failure.
            do { // Up to DEFAULT_POOL_SIZE attempts.
                result = takeValidConnection();
                if (null == result) {
                    result = openNewConnection(strategy);
                }
            } while (null == result && ++tries < DEFAULT_POOL_SIZE);
        }
        return result;
    }

    /**
     * put a connection back in the pool so it can be given out in the future
     *
     * @param t Connection
     */
    @Override
    public void setConnection(Connection t) {
        synchronized (connections) {
            // The connection is not checked here; takeValidConnection checks it when it is next
            // handed out. A Set ignores a connection that is already present.
            connections.add(t);
            connections.notify();
        }
    }
    /**
     * close all the connections in the pool.
     */
    @Override
    public final void closeConnection() {
        synchronized (connections) {
            // Close failures are logged and ignored so that every connection is still closed and
            // the set cleared.
            for (Iterator<Connection> i = connections.iterator(); i.hasNext();) {
                Connection cn = i.next();
                try {
                    cn.close();
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Exception closing connection.", e);
                }
            }
            connections.clear();
        }
    }

    /**
     * setup this pool so that it is connected to the database. Registers the
     * driver and opens the number of connections specified by the caller,
     * keeping them in the pool for later use.
     *
     * @param numConnections number of connections to open
     */
    @Override
    public void connectWithRetries(final int numConnections) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, SQLException {
        synchronized (connections) {
            // After a successful call this does nothing. A count of zero or less leaves the pool
            // uninitialized.
            if (!initialized && numConnections > 0) {
                // Loading the driver class makes it known to DriverManager.
                Class.forName(driverClass).newInstance();

                for (int i = 0; i < numConnections; i++) {
                    // If one open fails, the exception propagates. Connections opened so far stay
                    // pooled and initialized stays false, so a later call adds a full new batch.
                    connections.add(DriverManager.getConnection(url));
                }

                initialized = true;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes only idle connections; handed-out ones are unaffected.
        closeConnection();

        super.finalize();
    }

    @Override
    public void initialize() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, SQLException {
        // Opens DEFAULT_POOL_SIZE connections, that is 6.
        connectWithRetries(DEFAULT_POOL_SIZE);
    }
}
