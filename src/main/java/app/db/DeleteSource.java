package app.db;

import java.sql.PreparedStatement;

/**
 * Source of a DELETE statement: a table name and an optional WHERE clause.
 */
public interface DeleteSource {
    String getTableName();

    String getWhereClause();

    /**
     * Binds parameters starting at index i and returns the next free index.
     */
    int bindParams(PreparedStatement ps, int i);
}
