package app.db;

import com.metaforge.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for building and running SQL statements.
 */
public class SqlHelper {

    // ------------------------------
    // StringBuilder related methods.

    /**
     * @param out        The string buffer to write to.
     * @param columns The array list of columns
     */
    public static void appendList(StringBuilder out,
                                  ArrayList<String> columns) {
        // Names are inserted unquoted. For [a, b] this writes "(a,b)", and for an empty list "()".
        out.append('(');
        for (int i = 0; i < columns.size(); i++) {
            out.append(columns.get(i));
            if (i < columns.size() - 1) {
                out.append(',');
            }
        }

        out.append(')');
    }

    /**
     * @param out  The string buffer to write to.
     * @param size The number of placeholders
     */
    public static void appendPlaceholders(StringBuilder out, int size) {
        // For size 3 this writes "(?,?,?)". For size 0 or less it writes "()".
        out.append('(');

        for (int i = 0; i < size; i++) {
            out.append('?');
            if (i < size - 1) {
                out.append(',');
            }
        }

        out.append(')');
    }

    public static void closeResultSet(ResultSet rs) {
        closeResultSet(rs, null);
    }

    /**
     * Closes the result set, suppresses exceptions and logs them if a
     * logger is given.
     */
    public static void closeResultSet(ResultSet rs, Logger log) {
        closeStatement(null, rs, log);
    }

    public static void closeStatement(Statement s) {
        closeStatement(s, (Logger) null);
    }

    public static void closeStatement(Statement s, ResultSet rs) {
        closeStatement(s, rs, null);
    }

    public static void closeStatement(Statement s, ResultSet rs, Logger log) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException sq) {
                if (log != null) {
                    log.log(Level.WARNING, "Problem closing result set.", sq);
                }
            }
        }

        closeStatement(s, log);
    }

    public static void closeStatement(Statement s, Logger log) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException sq) {
                if (log != null) {
                    log.log(Level.WARNING, "Problem closing statement.", sq);
                }
            }
        }
    }

    public static String escapeQuotes(String source) {
        // In replaceAll's replacement "\\'" means a literal backslash, so it's becomes it\'s. A
        // null source throws.
        return source.replaceAll("'", "\\\\'");
    }

    public static void appendQuoted(StringBuilder sb, String in) {
        sb.append('\'');
        sb.append(in);
        sb.append('\'');
    }

    public static StringBuilder buildUpdate(UpdateSource source) {
        return buildUpdate(source, new StringBuilder());
    }

    public static StringBuilder buildUpdate(UpdateSource source, StringBuilder sql) {
        // If the table or columns are null, sql is returned unchanged.
        if (null != source.getTableName() && null != source.getColumns()) {
            sql.append(SqlKeywords.UPDATE);

            sql.append(source.getTableName());

            sql.append(SqlKeywords.SET);

            // Table t, columns [a, b] and where "id=?" give "UPDATE t SET a=?,b=? WHERE id=?".
            for (int i = 0; i < source.getColumns().size(); i++) {
                sql
                        .append(source.getColumns().get(i))
                        .append(SqlKeywords.EQQ);
                if (i < source.getColumns().size() - 1) {
                    sql.append(SqlKeywords.COMMA);
                }
            }

            // WHERE is appended even when getWhereClause is empty or null, unlike buildDelete.
            sql.append(SqlKeywords.WHERE);

            sql.append(source.getWhereClause());
        }

        return sql;
    }

    public static StringBuilder buildInsert(InsertSource source, StringBuilder sql) {
        if (null != source.getTableName()
                && null != source.getValues()) {
            sql.append(SqlKeywords.INSERT_INTO);

            sql.append(source.getTableName());

            // Table t with [a, b] gives "INSERT  INTO t(a,b) VALUES (?,?)".
            appendList(sql, source.getValues());

            sql.append(SqlKeywords.VALUES);
            appendPlaceholders(sql, source.getValues().size());
        }

        return sql;
    }

    public static StringBuilder buildInsert(InsertSource source) {
        return buildInsert(source, new StringBuilder());
    }

    public static StringBuilder buildDelete(DeleteSource source) {
        return buildDelete(source, true);
    }

    public static StringBuilder buildDelete(DeleteSource source, boolean appendWhere) {
        return buildDelete(source, new StringBuilder(), appendWhere);
    }

    public static StringBuilder buildDelete(DeleteSource source, StringBuilder sql) {
        return buildDelete(source, sql, true);
    }

    public static StringBuilder buildDelete(DeleteSource source, StringBuilder sql,
                                            boolean appendWhere) {
        sql.append(SqlKeywords.DELETE_FROM);

        sql.append(source.getTableName());
        // Without a WHERE the statement deletes every row. bindParams is still called by
        // executeDelete.
        if (appendWhere) {
            String where = source.getWhereClause();
            if (!StringUtil.isEmpty(where)) {
                sql.append(SqlKeywords.WHERE);
                sql.append(where);
            }
        }

        return sql;
    }

    public static boolean executeUpdate(UpdateSource source, Connection con) throws SQLException {
        boolean result = false;

        PreparedStatement ps = null;

        try {
            ps = con
                    .prepareStatement(buildUpdate(source).toString());

            // JDBC parameter indexes start at 1.
            source.bindParams(ps, 1);

            // The method returns true or throws; false is never returned.
            ps.execute();

            result = true;
        } finally {
            closeStatement(ps);
        }

        return result;
    }

    public static boolean executeDelete(DeleteSource source, Connection con) throws SQLException {
        return executeDelete(source, con, true);
    }

    public static boolean executeDelete(DeleteSource source, Connection con,
                                        boolean appendWhere) throws SQLException {
        boolean result = false;

        PreparedStatement ps = null;

        try {
            ps = con
                    .prepareStatement(buildDelete(source, appendWhere)
                            .toString());

            source.bindParams(ps, 1);

            ps.execute();

            result = true;
        } finally {
            closeStatement(ps);
        }
        return result;
    }

    public static boolean executeInsert(InsertSource insert, Connection con) throws SQLException {
        boolean result = false;

        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(buildInsert(insert)
                    .toString());

            insert.bindParams(ps, 1);

            ps.execute();

            result = true;
        } finally {
            closeStatement(ps);
        }

        return result;
    }

    /**
     * Runs one prepared insert, built from the first entry, for every entry.
     */
    public static boolean executeInsertBatch(List<? extends InsertSource> inserts,
                                             Connection con) throws SQLException {
        boolean result = false;

        // A null or empty list returns false without touching the connection.
        if (inserts != null && !inserts.isEmpty()) {
            // The SQL comes from the first entry only, so every entry must have the same table and
            // columns.
            PreparedStatement ps = null;

            try {
                ps = con
                        .prepareStatement(buildInsert(inserts.get(0)).toString());

                // Each entry is executed on its own. Rows executed before a failure stay unless
                // the caller's transaction rolls back.
                for (InsertSource insert : inserts) {
                    insert.bindParams(ps, 1);

                    ps.execute();
                }

                result = true;
            } finally {
                closeStatement(ps);
            }
        }

        return result;
    }

    /**
     * Binds the date, or NULL when it is null.
     *
     * @return the next bind index
     */
    public static int setDate(PreparedStatement ps, Date date, int i)
            throws SQLException {
        if (date == null) {
            ps.setNull(i++, Types.DATE);
        } else {
            // Converted through epoch milliseconds.
            ps.setDate(i++, new java.sql.Date(date.getTime()));
        }

        return i;
    }

    /**
     * Binds the date, or NULL when it is null.
     *
     * @return the next bind index
     */
    public static int setDate(PreparedStatement ps, java.sql.Date date, int i) throws SQLException {
        if (date == null) {
            ps.setNull(i++, Types.DATE);
        } else {
            ps.setDate(i++, date);
        }

        return i;
    }

    /**
     * Binds the string, or NULL when it is empty. A SQLException is
     * rethrown unchanged without being declared.
     *
     * @return the next bind index
     */
    public static int setString(PreparedStatement ps, String string, int i) {
        try {
        // An empty string is bound as NULL, just like null.
        if (StringUtil.isEmpty(string)) {
            ps.setNull(i++, Types.VARCHAR);
        } else {
            ps.setString(i++, string);
        }

        return i;
        } catch (SQLException x) {
            // sneakyThrow always throws, so this throw statement never runs. It only satisfies the
            // compiler.
            throw sneakyThrow(x);
        }
    }

    /**
     * Binds the float, or NULL when it is NaN.
     *
     * @return the next bind index
     */
    public static int setFloat(PreparedStatement ps, float f, int idx) throws SQLException {
        // NaN is the marker for NULL; any other value, including infinities, is bound as is.
        if (Float.isNaN(f)) {
            ps.setNull(idx++, Types.FLOAT);
        } else {
            ps.setFloat(idx++, f);
        }

        return idx;
    }

    /**
     * Convenience method for SQL getter.
     *
     * @param sb   The string builder to append to.
     * @param calIn The calendar to append.
     * @param ts   Whether to append a full timestamp instead of a date.
     */
    public static void appendCalendar(StringBuilder sb, Calendar calIn,
                                      boolean ts) {
        if (ts) {
            appendTimestamp(sb, calIn);
        } else {
            // Date form is quoted 'YYYY-MM-DD'. Calendar month 3 is written as "04".
            sb.append("'");
            sb.append(calIn.get(Calendar.YEAR));
            sb.append("-");

            // January is zero...
            appendTwoDigits(sb, calIn.get(Calendar.MONTH) + 1);

            sb.append("-");

            appendTwoDigits(sb, calIn.get(Calendar.DAY_OF_MONTH));

            sb.append("'");
        }
    }

    /**
     * Convenience method for SQL getter.
     *
     * @param sb  The string builder to append to.
     * @param val The value to append.
     */
    public static void appendTwoDigits(StringBuilder sb, int val) {
        // Pads one-digit values: 7 becomes "07". Negative values also get a "0", and 100 or more
        // prints in full.
        if (val < 10) {
            sb.append("0");
        }

        sb.append(val);
    }

    /**
     * Convenience method for SQL getter.
     *
     * @param sb     The string builder to append to.
     * @param calIn  The calendar to append.
     */
    public static void appendTimestamp(StringBuilder sb, Calendar calIn) {
        // Writes 14 digits without separators for a four-digit year, quoted, for example
        // '...0105123000' for January 5, 12:30:00.
        sb.append("'");
        sb.append(calIn.get(Calendar.YEAR));

        // January is zero...
        appendTwoDigits(sb, calIn.get(Calendar.MONTH) + 1);

        appendTwoDigits(sb, calIn.get(Calendar.DAY_OF_MONTH));

        appendTwoDigits(sb, calIn.get(Calendar.HOUR_OF_DAY));

        appendTwoDigits(sb, calIn.get(Calendar.MINUTE));

        appendTwoDigits(sb, calIn.get(Calendar.SECOND));

        sb.append("'");
    }

    /**
     * Selects the rows of the table whose occur column lies between start
     * and, if given, end.
     */
    public static StringBuilder buildOccurQuery(Calendar start, Calendar end,
                                                String table) {
        StringBuilder sql = new StringBuilder();

        sql.append(SqlKeywords.SELECT_STAR_FROM);
        sql.append(table);
        sql.append(SqlKeywords.WHERE);
        // Both bounds are inclusive, and the timestamps are inlined as literals rather than
        // placeholders.
        sql.append(ColumnNames.OCCUR_COLUMN).append(">=");
        appendTimestamp(sql, start);

        // With no end, the range is open upward.
        if (end != null) {
            sql.append(SqlKeywords.AND);
            sql.append(ColumnNames.OCCUR_COLUMN).append("<=");
            appendTimestamp(sql, end);
        }

        return sql;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as unchecked at the call site, so the checked exception escapes without a
        // throws clause.
        throw (T) thrown;
    }

}
