/*
 * Reads and writes rows for a PoolEntry by reflecting over its public fields whose names start
 * with "db", each standing for a column of the table named by the entry's getName(). Every method
 * builds its SQL in a StringBuilder and appends the table name and entry id directly, while update
 * and insert bind field values through PreparedStatement placeholders. When the entry's isActive()
 * is false the "db" prefix is cut off to form the column name; otherwise the full field name is
 * used. Each method closes its statement, and any result set, through SqlHelper in a finally block
 * so they are released even when the query throws.
 */
package app.db;

import com.metaforge.util.StringUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class RecordMapper
{
    /**
     * Column holding each row's key; load, update and delete match on it, and getLatestId orders
     * by it.
     */
    public static final String ID_COLUMN = "id";

    public static final String GET_TABLE_METHOD = "getTable";

    /**
     * Only public fields starting with this prefix take part in mapping; all others are ignored.
     */
    public static final String DB_FIELD_PREFIX = "db";

    public static void main(String[]args)
    {

    }

    /**
     * Returns the largest id in the table, or PoolEntry.NONE when the table has no rows; with ids
     * 3, 7 and 5 the descending order puts 7 first and the one-row limit returns it.
     */
    public static int getLatestId(Connection con, String tableName) throws SQLException
    {
        int id = PoolEntry.NONE;

        StringBuilder sqlBuffer = new StringBuilder();

        sqlBuffer.append("SELECT ");
        sqlBuffer.append(ID_COLUMN);
        sqlBuffer.append(" FROM ");
        sqlBuffer.append(tableName);
        sqlBuffer.append(" ORDER BY ");
        sqlBuffer.append(ID_COLUMN);
        sqlBuffer.append(" DESC ");
        sqlBuffer.append(" LIMIT ");
        sqlBuffer.append(1);

        Statement s = con.createStatement();

        ResultSet rs = null;

        try
        {
            rs = s.executeQuery(sqlBuffer.toString());

            if (rs.next())
            {
                id = rs.getInt(ID_COLUMN);
            }
        }
        finally
        {
            SqlHelper.closeStatement(s, rs);
        }

        return id;
    }

    /**
     * SneakyThrows lets the checked SQL and reflection exceptions escape without a throws clause.
     * Returns true only when a row with the entry's id exists; otherwise no field is touched and
     * false comes back.
     */
    @SneakyThrows
    public static boolean load(Connection con, PoolEntry p)
    {
        boolean loaded = false;

        String tableName = p.getName();

        StringBuilder sqlBuffer = new StringBuilder();

        sqlBuffer.append("SELECT * FROM ");
        sqlBuffer.append(tableName);
        sqlBuffer.append(" WHERE ");
        sqlBuffer.append(ID_COLUMN);
        sqlBuffer.append("=");
        sqlBuffer.append(p.getId());

        Statement s = con.createStatement();

        ResultSet rs = null;

        try
        {
            rs = s.executeQuery(sqlBuffer.toString());

            if (rs.next())
            {
                // Only public fields are visible to getFields, so non-public fields are never
                // filled.
                Field[]fields = p.getClass().getFields();

                for (Field field: fields)
                {
                    String colName = field.getName();

                    if (colName.startsWith(DB_FIELD_PREFIX))
                    {
                        // Mapping field name to column name: dbexample becomes example
                        // unless prefixed names are used.

                        if (!p.isActive())
                        {
                            colName = colName.substring(DB_FIELD_PREFIX.length());
                        }

                        // Fields of these primitive types are read with the matching typed
                        // ResultSet getter and set with the typed Field setter; any type not
                        // matched below falls through to getObject and a plain set.
                        Class fieldType = field.getType();

                        if (StringUtil.equals(fieldType.getName(), "short", true))
                        {
                            field.setShort(p, rs.getShort(colName));
                        }
                        else if (StringUtil.equals(fieldType.getName(), "int", true))
                        {
                            field.setInt(p, rs.getInt(colName));
                        }
                        else if (StringUtil.equals(fieldType.getName(), "string", true))
                        {
                            field.set(p, rs.getString(colName));
                        }
                        else if (StringUtil.equals(fieldType.getName(), "long", true))
                        {
                            field.setLong(p, rs.getLong(colName));
                        }
                        else if (StringUtil.equals(fieldType.getName(), "float", true))
                        {
                            field.setFloat(p, rs.getFloat(colName));
                        }
                        else if (StringUtil.equals(fieldType.getName(), "byte", true))
                        {
                            field.setByte(p, rs.getByte(colName));
                        }

                        else if (StringUtil.equals(fieldType.getName(), "boolean", true))
                        {
                            field.setBoolean(p, rs.getBoolean(colName));
                        }
                        else
                        {
                            field.set(p, rs.getObject(colName));
                        }
                    }
                }

                loaded = true;
            }
        }
        finally
        {
            SqlHelper.closeStatement(s, rs);
        }

        return loaded;
    }

    /**
     * Writes every mapped field back to the row whose id equals the entry's id; when the entry has
     * no mapped fields no statement is built or run.
     */
    public static void update(Connection con, PoolEntry p)
        throws IllegalAccessException,
        SQLException
    {
        String tableName = p.getName();

        StringBuilder sqlBuffer = new StringBuilder();

        sqlBuffer.append("UPDATE ");
        sqlBuffer.append(tableName);
        sqlBuffer.append(" SET ");

        Field[]fields = p.getClass().getFields();

        List<Object> values = new ArrayList<>();

        int cnt = 0;

        for (Field field: fields)
        {
            String colName = field.getName();

            if (colName.startsWith(DB_FIELD_PREFIX))
            {
                if (!p.isActive())
                {
                    colName = colName.substring(DB_FIELD_PREFIX.length());
                }

                // The counter both places a comma before every column but the first and records
                // whether any column was added at all.
                if (cnt++ > 0)
                {
                    sqlBuffer.append(",");
                }

                sqlBuffer.append(colName);
                sqlBuffer.append("=?");

                // Values are collected in the same order as the placeholders, so value i binds to
                // JDBC parameter i + 1, since JDBC indexes start at 1.
                values.add(field.get(p));
            }
        }

        if (cnt > 0)
        {

            sqlBuffer.append(" WHERE ");
            sqlBuffer.append(ID_COLUMN);
            sqlBuffer.append("=");
            sqlBuffer.append(p.getId());

            PreparedStatement s = con.prepareStatement(sqlBuffer.toString());

            try
            {
                for (int i = 0; i < values.size(); i++)
                {
                    s.setObject(i + 1, values.get(i));
                }

                s.execute();
            }
            finally
            {
                SqlHelper.closeStatement(s);
            }
        }
    }

    /**
     * Removes the row matching the entry's id; if no row matches, the statement simply affects
     * nothing.
     */
    public static void delete(Connection con, PoolEntry p) throws SQLException
    {
        String tableName = p.getName();

        StringBuilder sqlBuffer = new StringBuilder();

        sqlBuffer.append("DELETE  FROM ");
        sqlBuffer.append(tableName);
        sqlBuffer.append(" WHERE ");
        sqlBuffer.append(ID_COLUMN);
        sqlBuffer.append("=");
        sqlBuffer.append(p.getId());

        Statement s = con.createStatement();

        try
        {
            s.execute(sqlBuffer.toString());
        }
        finally
        {
            SqlHelper.closeStatement(s);
        }
    }

    /**
     * Inserts a row built from all mapped fields and returns the generated key, also storing it on
     * the entry through setId. Returns PoolEntry.NONE when there are no mapped fields or the
     * driver reports no key.
     */
    public static int insert(Connection con, PoolEntry p)
        throws IllegalAccessException,
        SQLException
    {
        int id = PoolEntry.NONE;

        String tableName = p.getName();

        StringBuilder sqlBuffer = new StringBuilder();

        sqlBuffer.append("INSERT  INTO ");
        sqlBuffer.append(tableName);
        sqlBuffer.append(" ( ");

        int cnt = 0;

        Field[]fields = p.getClass().getFields();

        for (Field field : fields)
        {
            String colName = field.getName();

            if (colName.startsWith(DB_FIELD_PREFIX))
            {

                // The comma is decided before the prefix is stripped because only the count
                // matters here, not the final column name.
                if (cnt++ > 0)
                {
                    sqlBuffer.append(",");
                }

                if (!p.isActive())
                {
                    colName = colName.substring(DB_FIELD_PREFIX.length());
                }

                sqlBuffer.append(colName);
            }
        }

        if (cnt > 0)
        {
            sqlBuffer.append(" )  VALUES  ( ");

            List<Object> values = new ArrayList<>();

            // Reset so the placeholder pass places its commas the same way as the column pass.
            cnt = 0;

            // The same fields array is walked a second time, so each placeholder and value lines
            // up with the column written at that position in the first pass.
            for (Field field : fields)
            {
                String colName = field.getName();

                if (colName.startsWith(DB_FIELD_PREFIX))
                {
                    if (cnt++ > 0)
                    {
                        sqlBuffer.append(",");
                    }

                    sqlBuffer.append('?');

                    values.add(field.get(p));
                }
            }
            sqlBuffer.append( " ) ");

            // RETURN_GENERATED_KEYS asks the driver to expose the key the database assigned, which
            // is read back below.
            PreparedStatement s = con.prepareStatement(sqlBuffer.toString(),
                Statement.RETURN_GENERATED_KEYS);

            ResultSet keys = null;

            try
            {
                for (int i = 0; i < values.size(); i++)
                {
                    s.setObject(i + 1, values.get(i));
                }

                s.executeUpdate();

                keys = s.getGeneratedKeys();

                if (keys.next())
                {
                    // Only the first column of the first generated-key row is used, read as an
                    // int.
                    id = keys.getInt(1);

                    p.setId(id);
                }
            }
            finally
            {
                SqlHelper.closeStatement(s, keys);
            }
        }

        return id;
    }
}
