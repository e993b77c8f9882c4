/*
 * Tests SqlHelper's statement builders, executors, parameter setters, literal formatters and quiet
 * closers, against a table that is recreated on a DEFAULT-pool connection before each test. The
 * small sources Item, Rename and Delete supply the table name, columns, where clause and
 * bindParams. The helper writes SQL with ? placeholders that bindParams fills, and every binder
 * returns the next free index so calls can be chained. assertClosedOnFailure wraps a connection in
 * a recording proxy to check that a failing helper call still closes the one statement it created.
 * The closing helpers must swallow close failures and log them only when given a Logger.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlHelperTest {
    /**
     * Insert source for sh_item, with columns id and name bound in that order.
     */
    static class Item implements InsertSource {
        final int id;
        final String name;

        Item(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public ArrayList<String> getValues() {
            return new ArrayList<>(Arrays.asList("id", "name"));
        }

        public String getTableName() {
            return "sh_item";
        }

        /**
         * Binds id at i and name at i+1, then returns i+2, which matches the column order of
         * getValues. A SQLException is rethrown unchecked because this method declares no checked
         * exceptions.
         */
        public int bindParams(PreparedStatement ps, int i) {
            try {
                ps.setInt(i++, id);
            } catch (SQLException x) {
                throw new IllegalStateException(x);
            }
            // setString returns the index after the one it filled, and that becomes this method's
            // result.
            return SqlHelper.setString(ps, name, i);
        }
    }

    /**
     * Update source: it reuses Item's table and fields, but sets only name and matches the row by
     * id.
     */
    static class Rename extends Item implements UpdateRecord {
        Rename(int id, String name) {
            super(id, name);
        }

        public ArrayList<String> getColumns() {
            return new ArrayList<>(Collections.singletonList("name"));
        }

        public String getWhereClause() {
            return "id=?";
        }

        /**
         * Binds name before id because the SET placeholder comes before the WHERE one in "SET
         * name=? WHERE id=?". For example, starting at i=1, name goes to 1, id goes to 2, and 3 is
         * returned.
         */
        public int bindParams(PreparedStatement ps, int i) {
            i = SqlHelper.setString(ps, name, i);
            try {
                ps.setInt(i++, id);
                return i;
            } catch (SQLException x) {
                throw new IllegalStateException(x);
            }
        }
    }

    /**
     * Delete source whose where text and ids come from the test; the ids fill the where clause's
     * placeholders in order.
     */
    static class Delete implements DeleteSource {
        final String where;
        final int[] ids;

        Delete(String where, int... ids) {
            this.where = where;
            this.ids = ids;
        }

        public String getTableName() {
            return "sh_item";
        }

        public String getWhereClause() {
            return where;
        }

        /**
         * With no ids, nothing is bound and i comes back unchanged.
         */
        public int bindParams(PreparedStatement ps, int i) {
            try {
                for (int id : ids) {
                    ps.setInt(i++, id);
                }
                return i;
            } catch (SQLException x) {
                throw new IllegalStateException(x);
            }
        }
    }

    private DatabaseContext pool;
    private Connection con;

    @Before
    public void connect() throws Exception {
        pool = PoolRegistry.getDefault();
        con = pool.getConnection();
        // Each test starts with an empty sh_item.
        execute("CREATE OR REPLACE TABLE sh_item (id INT PRIMARY KEY, name VARCHAR(40))");
    }

    @After
    public void giveBack() {
        // Puts the connection back in the pool after every test.
        pool.setConnection(con);
    }

    private void execute(String sql) throws SQLException {
        Statement st = con.createStatement();
        st.execute(sql);
        st.close();
    }

    /**
     * Flattens a query result into text, joining columns with commas and rows with semicolons, and
     * writing nulls as "null". For example, the rows (2,renamed) and (3,three) give
     * "2,renamed;3,three".
     */
    private String rows(String sql) throws SQLException {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(sql);
        StringBuilder out = new StringBuilder();
        while (rs.next()) {
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                // A semicolon goes before a row's first column only when something has already
                // been written, so the first row gets no leading separator.
                out.append(c > 1 ? "," : out.length() > 0 ? ";" : "").append(rs.getString(c));
            }
        }
        SqlHelper.closeStatement(st, rs);
        return out.toString();
    }

    @Test
    public void statements() throws Exception {
        // The builder output is compared as exact text, including the double space after INSERT
        // and DELETE.
        assertEquals("INSERT  INTO sh_item(id,name) VALUES (?,?)",
                SqlHelper.buildInsert(new Item(1, "a")).toString());
        assertEquals("UPDATE sh_item SET name=? WHERE id=?",
                SqlHelper.buildUpdate(new Rename(1, "b")).toString());
        assertEquals("DELETE  FROM sh_item WHERE id=?",
                SqlHelper.buildDelete(new Delete("id=?", 1)).toString());

        assertTrue(SqlHelper.executeInsert(new Item(1, "one"), con));
        assertTrue(SqlHelper.executeInsertBatch(Arrays.asList(new Item(2, "two"),
                new Item(3, "three")), con));
        assertTrue(SqlHelper.executeUpdate(new Rename(2, "renamed"), con));
        assertTrue(SqlHelper.executeDelete(new Delete("id=?", 1), con));
        // Row 1 was deleted and row 2 renamed, which leaves these two rows.
        assertEquals("2,renamed;3,three", rows("SELECT id, name FROM sh_item ORDER BY id"));
    }

    @Test
    public void emptyBatchAndDeleteWithoutWhere() throws Exception {
        // An empty list and a null list both give false.
        assertFalse(SqlHelper.executeInsertBatch(new ArrayList<Item>(), con));
        assertFalse(SqlHelper.executeInsertBatch(null, con));

        // An empty where text leaves the WHERE part out.
        assertEquals("DELETE  FROM sh_item", SqlHelper.buildDelete(new Delete("")).toString());
        SqlHelper.executeInsertBatch(Arrays.asList(new Item(1, "a"), new Item(2, "b")), con);
        // With false as the last argument, the test expects true and every row gone, even though
        // the where text is id=? and no id is given.
        assertTrue(SqlHelper.executeDelete(new Delete("id=?"), con, false));
        assertEquals("", rows("SELECT id FROM sh_item"));
    }

    interface Call {
        void on(Connection con) throws Exception;
    }

    /** The call must fail with a SQLException and leave the one statement it made closed. */
    static void assertClosedOnFailure(Connection con, Call call) throws Exception {
        List<Statement> made = new ArrayList<>();
        // Forwards every call to the real connection and records each Statement it returns, so
        // PreparedStatements count too. The statements themselves are not wrapped, so their
        // SQLExceptions reach the caller unchanged.
        Connection recording = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(con, args);
                    if (result instanceof Statement) {
                        made.add((Statement) result);
                    }
                    return result;
                });
        try {
            call.on(recording);
            // fail throws an AssertionError, which the SQLException catch does not take, so a call
            // that succeeds fails the test.
            fail("no SQLException");
        } catch (SQLException expected) {
            // Exactly one statement must have been made, and it must be closed despite the
            // exception.
            assertEquals(1, made.size());
            assertTrue(made.get(0).isClosed());
        }
    }

    @Test
    public void failedStatementsAreClosed() throws Exception {
        SqlHelper.executeInsert(new Item(1, "one"), con);
        String tooLong = "a name longer than the forty characters of its column";

        // A row with id 1 already exists, so this insert fails on the primary key.
        assertClosedOnFailure(con, c -> SqlHelper.executeInsert(new Item(1, "again"), c));
        // The second item repeats id 1, so the batch fails partway through.
        assertClosedOnFailure(con, c -> SqlHelper.executeInsertBatch(Arrays.asList(
                new Item(2, "two"), new Item(1, "again")), c));
        assertClosedOnFailure(con, c -> SqlHelper.executeUpdate(new Rename(1, tooLong), c));
        // Refers to a column that sh_item lacks.
        assertClosedOnFailure(con, c -> SqlHelper.executeDelete(new Delete("nosuch=?", 1), c));
    }

    @Test
    public void binding() throws Exception {
        execute("CREATE OR REPLACE TABLE sh_bind (d1 DATE, d2 DATE, s VARCHAR(20), f FLOAT)");
        PreparedStatement ps = con.prepareStatement("INSERT INTO sh_bind VALUES (?,?,?,?)");
        // GregorianCalendar counts months from zero, so month 2 is the third month, as the
        // expected text shows.
        int i = SqlHelper.setDate(ps, new GregorianCalendar(2024, 2, 5).getTime(), 1);
        i = SqlHelper.setDate(ps, java.sql.Date.valueOf("2024-12-31"), i);
        i = SqlHelper.setString(ps, "text", i);
        // Four parameters starting at index 1 leave 5 as the next free index.
        assertEquals(5, SqlHelper.setFloat(ps, 1.5f, i));
        ps.execute();

        // A null date of either type, an empty string and NaN all store NULL, as the second
        // expected row shows.
        SqlHelper.setDate(ps, (java.util.Date) null, 1);
        SqlHelper.setDate(ps, (java.sql.Date) null, 2);
        SqlHelper.setString(ps, "", 3);
        SqlHelper.setFloat(ps, Float.NaN, 4);
        ps.execute();
        ps.close();
        // Ordering by d1 IS NULL puts the row with values first, because false sorts before true.
        assertEquals("2024-03-05,2024-12-31,text,1.5;null,null,null,null",
                rows("SELECT * FROM sh_bind ORDER BY d1 IS NULL"));
    }

    @Test
    public void timeRanges() throws Exception {
        execute("CREATE OR REPLACE TABLE sh_occur (id INT, occur DATETIME)");
        // Row 1 sits exactly on start and row 2 exactly on end; row 0 lies before start and row 3
        // after end.
        execute("INSERT INTO sh_occur VALUES (1, '2020-01-01 10:00:00'),"
                + " (2, '2020-06-01 00:00:00'), (3, '2021-01-01 00:00:00'), (0, '2019-12-31')");
        Calendar start = new GregorianCalendar(2020, 0, 1, 10, 0, 0);
        Calendar end = new GregorianCalendar(2020, 5, 1);

        // Both bounds are inclusive and written as compact digit strings, so rows 1 and 2 match
        // while 0 and 3 do not.
        String sql = SqlHelper.buildOccurQuery(start, end, "sh_occur").toString();
        assertEquals("SELECT * FROM sh_occur WHERE occur>='20200101100000'"
                + " AND occur<='20200601000000'", sql);
        // Replacing * with id makes rows read only the id column.
        assertEquals("1;2", rows(sql.replace("*", "id") + " ORDER BY id"));
        // With no end, only the lower bound is kept, so row 3 is included.
        sql = SqlHelper.buildOccurQuery(start, null, "sh_occur").toString();
        assertEquals("1;2;3", rows(sql.replace("*", "id") + " ORDER BY id"));
    }

    @Test
    public void literals() throws Exception {
        Calendar cal = new GregorianCalendar(2020, 0, 5, 12, 30, 9);
        StringBuilder sb = new StringBuilder();
        // Without the flag, the calendar is written quoted as a dashed date; with it, as quoted
        // digits that include the time.
        SqlHelper.appendCalendar(sb, cal, false);
        SqlHelper.appendCalendar(sb, cal, true);
        // Pads single digits with a leading zero, so 7 gives 07 and 12 stays 12.
        SqlHelper.appendTwoDigits(sb, 7);
        SqlHelper.appendTwoDigits(sb, 12);
        assertEquals("'2020-01-05''20200105123009'0712", sb.toString());

        sb = new StringBuilder("SELECT ");
        // escapeQuotes puts a backslash before the quote and appendQuoted wraps the text in single
        // quotes, so the database reads it back as it's.
        SqlHelper.appendQuoted(sb, SqlHelper.escapeQuotes("it's"));
        assertEquals("SELECT 'it\\'s'", sb.toString());
        assertEquals("it's", rows(sb.toString()));

        sb = new StringBuilder();
        SqlHelper.appendList(sb, new ArrayList<>(Arrays.asList("a", "b")));
        SqlHelper.appendPlaceholders(sb, 3);
        // A count of 0 still writes the empty parentheses.
        SqlHelper.appendPlaceholders(sb, 0);
        assertEquals("(a,b)(?,?,?)()", sb.toString());
    }

    /**
     * Builds a proxy whose every method, close included, throws SQLException.
     */
    private static <T> T failingClose(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    throw new SQLException("close failed");
                }));
    }

    @Test
    public void closingQuietly() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        // Records go only to the list below, so the test can count exactly what was logged.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                logged.add(r);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        Statement badSt = failingClose(Statement.class);
        ResultSet badRs = failingClose(ResultSet.class);

        // Without a Logger, close failures are swallowed without logging, and null arguments are
        // skipped.
        SqlHelper.closeStatement(badSt);
        SqlHelper.closeStatement(badSt, badRs);
        SqlHelper.closeResultSet(badRs);
        SqlHelper.closeStatement(null, (ResultSet) null);
        assertTrue(logged.isEmpty());

        // With a Logger, each failed close logs one record carrying the exception: one here, one
        // for the result set, and two for the pair, which makes four in all.
        SqlHelper.closeStatement(badSt, log);
        SqlHelper.closeResultSet(badRs, log);
        SqlHelper.closeStatement(badSt, badRs, log);
        assertEquals(4, logged.size());
        assertEquals("close failed", logged.get(0).getThrown().getMessage());

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT 1");
        // Closing a real statement and result set together closes both.
        SqlHelper.closeStatement(st, rs);
        assertTrue(rs.isClosed());
        assertTrue(st.isClosed());
    }
}
