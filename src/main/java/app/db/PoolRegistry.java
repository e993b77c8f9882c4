/*
 * Keeps one process-wide map from names to database contexts and builds missing ones on demand.
 * getDefault and getPool go through load, which returns a registered entry at once or else reads a
 * properties file, takes its URL, DRIVER and NUMCONNECTIONS values, and passes them to create.
 * create builds a ConnectionPool and opens its connections before registering it, so a pool whose
 * setup throws is not stored.
 */
package app.db;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * PoolRegistry. Register connection pools, to get connections from.
 */
public class PoolRegistry extends Hashtable<String, DatabaseContext> {
    /**
     * Single registry for the process. Hashtable synchronizes each get and put, and create holds
     * the class lock from its look-up to its put, so one name never gets two pools.
     */
    private static PoolRegistry registry = new PoolRegistry();

    static final String DEFAULT_NAME = "DEFAULT";
    private static final long serialVersionUID = 1L;

    /**
     * Keys read by load; NUMCONNECTIONS replaces the requested count only when it parses to a
     * positive int.
     */
    public static final String PROPERTY_URL = "URL";

    public static final String PROPERTY_DRIVER = "DRIVER";
    public static final String PROPERTY_NUMCONNECTIONS = "NUMCONNECTIONS";

    protected static PoolRegistry instance() {
        return registry;
    }

    /**
     * Only unmaps the name; the returned pool keeps any open connections until the caller closes
     * them.
     */
    public static DatabaseContext removePool(String name) {
        return instance().remove(name);
    }

    public static DatabaseContext getDefault() {
        return getPool(DEFAULT_NAME);
    }

    /**
     * Requests ConnectionPool.DEFAULT_POOL_SIZE, which is 6, unless the file sets a positive
     * NUMCONNECTIONS.
     */
    public static DatabaseContext getPool(String name) {
        return getPool(name, ConnectionPool.DEFAULT_POOL_SIZE);
    }

    /**
     * Load and possibly create entry from properties file.
     */
    public static DatabaseContext getPool(String name, int numConnections) {
        return load(name, ConnectionPool.PROPERTIES_FILE, numConnections);
    }

    /**
     * Loads pool from filename specified, falling back to a class path
     * resource of that name.
     */
    public static DatabaseContext load(String name, String fileName,
                                       int numConnections) {
        DatabaseContext entry;

        // A registered name returns here without reading the file, so a different numConnections
        // or a changed file has no effect on it.
        entry = instance().get(name);
        if (entry == null) {
            InputStream inStream = null;

            try {
                inStream = new FileInputStream(fileName);
            } catch (FileNotFoundException e) {
                // Falls back to the class path when the file path is not found; if that resource
                // is also absent the stream stays null and load returns null.
                inStream = PoolRegistry.class.getClassLoader()
                        .getResourceAsStream(fileName);
            }

            if (inStream != null) {
                try {
                    Properties props = new Properties();

                    props.load(inStream);
                    String url = props
                            .getProperty(PoolRegistry.PROPERTY_URL);

                    String driver = props
                            .getProperty(PoolRegistry.PROPERTY_DRIVER);

                    String numProp = props
                            .getProperty(PoolRegistry.PROPERTY_NUMCONNECTIONS);

                    // For example, 8 gives 8 connections, while 0, -3 or text keeps the caller's
                    // value.
                    if (numProp != null) {
                        try {
                            int numVal = Integer.parseInt(numProp);

                            if (numVal > 0) {
                                numConnections = numVal;
                            }
                        } catch (Exception e) {
                            // invalid number
                        }
                    }

                    // With URL or DRIVER missing, create registers nothing and returns whatever is
                    // already mapped to the name, normally null.
                    entry = create(name, url, driver, numConnections);
                } catch (Exception e) {
                    // Any failure while reading the file, loading the driver or opening
                    // connections ends here with null after the stack trace is printed.
                    entry = null;

                    e.printStackTrace();
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException iox) {
                            // ignore it
                        }
                    }
                }
            }
        }

        return entry;
    }

    /**
     * Holds the class lock and looks the name up again, so loaders racing on one name share the
     * first pool registered.
     */
    public static synchronized DatabaseContext create(String name, String url, String driver,
                                         int numConnections) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, SQLException {
        DatabaseContext entry = null;

        if (name != null) {
            entry = instance().get(name);

            // setUser stores the driver class. A pool created with
            // numConnections of 0 or less is registered without connections.
            if (entry == null && url != null && driver != null) {
                entry = new ConnectionPool();
                entry.setUrl(url);
                entry.setUser(driver);
                if (numConnections > 0) {
                    // Opens the connections before the put, so an exception skips registration and
                    // propagates to the caller.
                    entry.connectWithRetries(numConnections);
                }

                instance().put(name, entry);
            }
        }

        return entry;
    }
}
