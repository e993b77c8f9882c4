/*
 * Shows the library in use. It takes a connection from the DEFAULT pool, creates example_entry if
 * needed, and runs records through insert, load, update and delete with RecordMapper. It then
 * lists the rows whose occur time falls within an hour either side of now, using query text built
 * by SqlHelper. At the end the connection is put back and the pool's idle connections are closed.
 */
package example;

import app.db.DatabaseContext;
import app.db.PoolEntry;
import app.db.PoolRegistry;
import app.db.RecordMapper;
import app.db.SqlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

/**
 * A caller's use of the library: the DEFAULT pool from dbpool.properties, records of its own
 * PoolEntry class, and a time-range query.
 */
public class Example {
    /** One row of example_entry: the fields dbname and dbscore map to columns name and score. */
    public static class Entry implements PoolEntry {
        public String dbname;
        public int dbscore;
        private int id = NONE;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return "example_entry";
        }

        public boolean isActive() {
            return false;
        }

        public String toString() {
            return "id=" + id + " name=" + dbname + " score=" + dbscore;
        }
    }

    public static void main(String[] args) throws Exception {
        DatabaseContext pool = PoolRegistry.getDefault();
        Connection con = pool.getConnection();

        Statement st = con.createStatement();
        // occur defaults to the insert time, so rows inserted just now fall inside the query
        // window below.
        st.execute("CREATE TABLE IF NOT EXISTS example_entry (id INT AUTO_INCREMENT PRIMARY KEY,"
                + " name VARCHAR(255), score INT, occur TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

        Entry first = new Entry();
        first.dbname = "first";
        first.dbscore = 1;
        Entry second = new Entry();
        second.dbname = "second";
        second.dbscore = 2;
        // Each insert stores the generated id on its entry, and the load, update and delete below
        // rely on it.
        RecordMapper.insert(con, first);
        RecordMapper.insert(con, second);
        System.out.println("inserted: " + first + "; " + second);

        Entry loaded = new Entry();
        loaded.setId(first.getId());
        RecordMapper.load(con, loaded);
        System.out.println("loaded: " + loaded);

        loaded.dbscore = 10;
        RecordMapper.update(con, loaded);
        // Reloading shows what the update wrote.
        RecordMapper.load(con, loaded);
        System.out.println("updated: " + loaded);

        RecordMapper.delete(con, second);
        System.out.println("deleted: id=" + second.getId());

        Calendar start = Calendar.getInstance();
        // The window runs from one hour before now to one hour after.
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        String sql = SqlHelper.buildOccurQuery(start, end, "example_entry").toString();
        System.out.println(sql);
        // The statement used for CREATE TABLE is reused for this query and closed afterwards
        // together with its result set.
        ResultSet rs = st.executeQuery(sql);
        while (rs.next()) {
            System.out.println("  id=" + rs.getInt("id") + " name=" + rs.getString("name")
                    + " score=" + rs.getInt("score") + " occur=" + rs.getTimestamp("occur"));
        }
        SqlHelper.closeStatement(st, rs);

        // The connection goes back to the pool first, so closeConnection, which closes idle
        // connections, closes it too.
        pool.setConnection(con);
        pool.closeConnection();
    }
}
