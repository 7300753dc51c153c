/*
 * Wraps the connection behind a statement in a manual transaction. The constructor turns
 * auto-commit off, and commit or rollback then ends the transaction and closes the connection
 * through finally, even if the commit or rollback throws. Only one of the two calls can take
 * effect.
 */
package com.yy.web.response;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 事务：关闭语句所在连接的自动提交，commit 或 rollback 后关闭连接
 */
public class TransactionCallback {
    private Connection connection;

    public TransactionCallback(Statement stmt) throws SQLException {
        this.connection = stmt.getConnection();
        this.connection.setAutoCommit(false);
    }

    public void commit() throws SQLException {
        try {
            this.connection.commit();
        } finally {
            this.connection.close();
        }
    }

    public void rollback() throws SQLException {
        try {
            this.connection.rollback();
        } finally {
            this.connection.close();
        }
    }
}
