/*
 * Declares the settings and lifecycle of a database connection: URL, user, password and schema
 * values, plus obtaining, opening through a ConnectionStrategy, replacing and closing a JDBC
 * Connection.
 */
package app.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseContext
{
    public void setUrl (String url);

    public void setUser(String driverClass);

    public String getPassword( );

    public String getSchema();

    public boolean isPrefixedNames();

    public Connection getConnection( );

    public Connection openConnection(ConnectionStrategy strategy);

    public void setConnection(Connection c);

    public void closeConnection( );

    /**
     * Driver-loading and SQL failures surface as checked exceptions, so callers of this and
     * initialize must handle or declare them.
     */
    public void connectWithRetries(int numConnections)
        throws ClassNotFoundException,
        IllegalAccessException,
        InstantiationException,
        SQLException;

    public void initialize()
        throws ClassNotFoundException,
        IllegalAccessException,
        InstantiationException,
        SQLException;

    public void setSchema(String validationQuery);

    public String getTableName();
}
