/*
 * Stand-in for the platform's transaction handle (the platform is the host and can't be had):
 * closing it commits, unless markRollback was called.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) throws SQLException {
        this.connection = connection;
        connection.setAutoCommit(false);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
