/*
 * Stand-in for the platform's transactions (the platform is the host and can't be had):
 * requiresNew opens a real JDBC transaction that the DB calls of this thread join until it closes.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew(String name) {
        try {
            TXHandle handle = new TXHandle(DB.getConnection());
            OPEN.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static Connection current() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
