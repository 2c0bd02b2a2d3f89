// Stand-in for the platform's database access: the given SQL runs unchanged on one embedded H2 database in
// memory; its tables are created by the resource files db/schema.sql (one a module).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.runner.RowSet;

public class DB {
    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            createTables();
        }
        return connection;
    }

    private static void createTables() throws SQLException {
        try {
            Enumeration<java.net.URL> files = DB.class.getClassLoader().getResources("db/schema.sql");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream(); Statement st = connection.createStatement()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The route and algo key are ignored in this stub: every query runs on its one in-memory H2
     * connection, unlike the platform, where the route picks the database the SQL goes to.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    names.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[names.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new RowSet(names, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * The route is ignored here as well, so every update hits the same in-memory H2 database,
     * whatever route the caller names.
     */
    public static synchronized int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Inserts one row (column -> value) into a table (stand-in internals, for the runner's data). */
    public static void insert(String table, Map<String, Object> row) {
        List<String> cols = new ArrayList<>(row.keySet());
        String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
        execute(null, "insert into " + table + " (" + String.join(",", cols) + ") values (" + marks + ")",
            row.values().toArray());
    }

    /** Empties every table (stand-in internals: the runner starts each run from a clean database). */
    public static synchronized void clear() {
        try (Statement st = connection().createStatement()) {
            st.execute("SET REFERENTIAL_INTEGRITY FALSE");
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String t : tables) {
                st.execute("truncate table " + t);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
