/*
 * Stand-in for the platform's database access (the platform is the host and can't be had).
 * SQL runs through JDBC on the database that the settings db.url, db.user and db.password name
 * (an H2 file database by default); the first connection creates the app's tables from
 * epm-schema.sql. Inside TX.requiresNew the calls of that thread join its transaction.
 */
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {
    private static volatile boolean ready;

    public static Connection getConnection() throws SQLException {
        Connection c = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./data/epm;AUTO_SERVER=TRUE"),
                System.getProperty("db.user", "sa"), System.getProperty("db.password", ""));
        if (!ready) {
            createTables(c);
        }
        return c;
    }

    private static synchronized void createTables(Connection c) throws SQLException {
        if (ready) {
            return;
        }
        try (InputStream in = DB.class.getResourceAsStream("/epm-schema.sql"); Statement st = c.createStatement()) {
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!ddl.isBlank()) {
                    st.execute(ddl);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        ready = true;
    }

    private interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) {
                return work.apply(tx);
            }
            try (Connection c = getConnection()) {
                return work.apply(c);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    /**
     * Both queryDataSet overloads, update and executeBatch ignore algoKey and route, so every call
     * goes to the one database named by the settings. The platform's DB instead picks the database
     * by the route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Reads all rows at once, so the DataSet holds no connection. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
                return new DataSet(rows);
            }
        });
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(c -> {
            int[] counts = new int[params.size()];
            for (int i = 0; i < counts.length; i++) {
                try (PreparedStatement ps = prepare(c, sql, params.get(i))) {
                    counts[i] = ps.executeUpdate();
                }
            }
            return counts;
        });
    }
}
