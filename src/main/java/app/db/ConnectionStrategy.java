package app.db;

/**
 * How ConnectionPool.openConnection gets a connection when no idle one is left.
 */
public enum ConnectionStrategy {
    /** Opens a new connection from the pool's url. */
    CREATE_NEW_CONNECTION,

    /** Pauses up to WAIT_MILLIS for a connection to be put back, then tries the pool again. */
    WAIT_FOR_CONNECTION
}
