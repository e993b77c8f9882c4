/*
 * Tests RecordMapper's insert, load, update, delete and getLatestId on PoolEntry objects. It works
 * against two tables that are recreated before each test on a connection from the DEFAULT pool.
 * The mapper reads and writes the entry's public fields into the table that getName returns. When
 * isActive is false, the test expects the db prefix to be dropped from each field name to get the
 * column, so dbname maps to name. A failing call must close the statement it made, and a missing
 * row must leave the entry untouched.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecordMapperTest {
    /** A caller's entry; with prefixed names its columns keep the db prefix. */
    public static class Entry implements PoolEntry {
        public String dbname;
        public int dbscore;
        public float dbratio;
        public boolean dbflag;
        /**
         * Stays at NONE until insert stores the generated key, or until a test sets the id of a
         * row to load.
         */
        private int id = NONE;
        private final boolean prefixed;

        Entry(boolean prefixed) {
            this.prefixed = prefixed;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            // Chooses the table: rm_prefixed has dbname-style columns, while rm_entry has
            // name-style ones.
            return prefixed ? "rm_prefixed" : "rm_entry";
        }

        /**
         * Controls the column naming; this entry returns true exactly when it was built for the
         * prefixed table.
         */
        public boolean isActive() {
            return prefixed;
        }
    }

    private DatabaseContext pool;
    private Connection con;

    @Before
    public void createTables() throws Exception {
        pool = PoolRegistry.getDefault();
        con = pool.getConnection();
        Statement st = con.createStatement();
        // CREATE OR REPLACE empties both tables before each test, so auto-increment ids restart
        // and absentRowsLeaveTheEntryAsItWas starts from an empty table.
        st.execute("CREATE OR REPLACE TABLE rm_entry (id INT AUTO_INCREMENT PRIMARY KEY,"
                + " name VARCHAR(40), score INT, ratio FLOAT, flag BOOLEAN)");
        st.execute("CREATE OR REPLACE TABLE rm_prefixed (id INT AUTO_INCREMENT PRIMARY KEY,"
                + " dbname VARCHAR(40), dbscore INT, dbratio FLOAT, dbflag BOOLEAN)");
        st.close();
    }

    @After
    public void giveBack() {
        // Returns the connection to the pool after every test.
        pool.setConnection(con);
    }

    private Entry entry(boolean prefixed, String name, int score) {
        Entry e = new Entry(prefixed);
        e.dbname = name;
        e.dbscore = score;
        e.dbratio = 0.5f;
        e.dbflag = true;
        return e;
    }

    @Test
    public void records() throws Exception {
        Entry a = entry(false, "a", 1);
        Entry b = entry(false, "b", 2);
        // insert returns the generated key and also stores it on the entry.
        int idA = RecordMapper.insert(con, a);
        assertEquals(idA, a.getId());
        RecordMapper.insert(con, b);
        // b went in after a, so the latest id is b's.
        assertEquals(b.getId(), RecordMapper.getLatestId(con, "rm_entry"));

        Entry loaded = new Entry(false);
        loaded.setId(idA);
        assertTrue(RecordMapper.load(con, loaded));
        assertEquals("a", loaded.dbname);
        assertEquals(1, loaded.dbscore);
        assertEquals(0.5f, loaded.dbratio, 0f);
        assertTrue(loaded.dbflag);

        loaded.dbname = "changed";
        loaded.dbflag = false;
        // update writes the entry back to the row with its id, and the reload below shows both
        // changed fields.
        RecordMapper.update(con, loaded);
        Entry again = new Entry(false);
        again.setId(idA);
        RecordMapper.load(con, again);
        assertEquals("changed", again.dbname);
        assertFalse(again.dbflag);

        RecordMapper.delete(con, b);
        // Once b's row is deleted, the latest id falls back to a's, so the value is read from the
        // rows that are present.
        assertEquals(idA, RecordMapper.getLatestId(con, "rm_entry"));
    }

    @Test
    public void prefixedNamesKeepTheDbPrefix() throws Exception {
        Entry p = entry(true, "kept", 7);
        RecordMapper.insert(con, p);
        ResultSet rs = con.createStatement().executeQuery("SELECT dbname, dbscore FROM rm_prefixed");
        assertTrue(rs.next());
        assertEquals("kept", rs.getString("dbname"));
        assertEquals(7, rs.getInt("dbscore"));
        SqlHelper.closeStatement(rs.getStatement(), rs);

        Entry loaded = new Entry(true);
        loaded.setId(p.getId());
        assertTrue(RecordMapper.load(con, loaded));
        assertEquals("kept", loaded.dbname);
    }

    @Test
    public void failedStatementsAreClosed() throws Exception {
        Entry e = entry(false, "a", 1);
        RecordMapper.insert(con, e);
        // This name is longer than the VARCHAR(40) column, so the insert and update below are
        // expected to fail.
        e.dbname = "a name longer than the forty characters of its column";
        Entry gone = entry(true, "gone", 1);
        // Dropping rm_prefixed makes every call on the prefixed entry fail.
        con.createStatement().execute("DROP TABLE rm_prefixed");

        SqlHelperTest.assertClosedOnFailure(con, c -> RecordMapper.insert(c, e));
        SqlHelperTest.assertClosedOnFailure(con, c -> RecordMapper.update(c, e));
        SqlHelperTest.assertClosedOnFailure(con, c -> RecordMapper.load(c, gone));
        SqlHelperTest.assertClosedOnFailure(con, c -> RecordMapper.delete(c, gone));
        SqlHelperTest.assertClosedOnFailure(con, c -> RecordMapper.getLatestId(c, "rm_prefixed"));
    }

    @Test
    public void absentRowsLeaveTheEntryAsItWas() throws Exception {
        // On an empty table, getLatestId gives -1.
        assertEquals(-1, RecordMapper.getLatestId(con, "rm_entry"));
        Entry e = entry(false, "untouched", 3);
        // No row has id 42, so load returns false and the fields keep the values they had.
        e.setId(42);
        assertFalse(RecordMapper.load(con, e));
        assertEquals("untouched", e.dbname);
        assertEquals(3, e.dbscore);
    }
}
