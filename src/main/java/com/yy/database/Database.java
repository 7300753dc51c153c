/*
 * Builds JDBC connection settings for a named data source from DBConfig and hands out statements,
 * each on a fresh connection. The close helpers release a statement and its connection together.
 * useSource must run before getUpdatableStatement, because it fills the source that the latter
 * reads; an unconfigured name leaves the source null, and the statement call then throws. Each
 * statement owns its own connection, which the close methods shut unless auto-commit is off.
 */
package com.yy.database;

import com.yy.database.struct.AppSourceStruct;
import com.yy.database.struct.SourcePropStruct;
import com.yy.log.Logger;
import com.yy.util.StringUtil;
import com.yy.web.config.WebConfig;
import com.yy.web.webapi.dbconfig.DBConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 数据库访问。数据源 name 的属性读自 DBConfig 的 {factoryKey}.{name}.driver、.url、.user、.password
 */
public class Database {
    private String factoryKey;
    private AppSourceStruct source;

    public Database(String factoryKey) {
        this.factoryKey = factoryKey;
    }

    /**
     * 未配置的数据源返回 null
     */
    public static AppSourceStruct getSource(String factoryKey, String name) {
        // For factoryKey "db" and name "yy", the keys read are db.yy.url, db.yy.driver, db.yy.user
        // and db.yy.password.
        String prefix = factoryKey + "." + name + ".";
        String url = DBConfig.getValue(prefix + "url");
        if(StringUtil.isEmpty(url)) {
            return null;
        }
        SourcePropStruct prop = new SourcePropStruct();
        prop.setDriver(DBConfig.getValue(prefix + "driver"));
        prop.setUrl(url);
        prop.setUser(DBConfig.getValue(prefix + "user"));
        // The stored password is passed through WebConfig.dePassword before it is used.
        prop.setPassword(WebConfig.dePassword(DBConfig.getValue(prefix + "password")));
        AppSourceStruct source = new AppSourceStruct();
        source.setSourceProp(prop);
        return source;
    }

    public Database useSource(String name) {
        this.source = getSource(this.factoryKey, name);
        return this;
    }

    /**
     * 新连接上的可滚动、可更新语句
     */
    public Statement getUpdatableStatement() throws SQLException {
        if(this.source==null) {
            throw new SQLException("未配置的数据源，factoryKey[" + this.factoryKey + "]");
        }
        SourcePropStruct prop = this.source.getSourceProp();
        try {
            // Loading the driver class by name runs its static initialisation so it can register
            // with DriverManager; a missing class surfaces as an SQLException.
            Class.forName(prop.getDriver());
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        Connection connection = DriverManager.getConnection(prop.getUrl(), prop.getUser(), prop.getPassword());
        return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    }

    /**
     * 关闭结果集和它的语句；没有事务占用时也关闭连接
     */
    public static void close(ResultSet result) {
        if(result==null) {
            return;
        }
        try {
            // The statement is fetched before result.close, because getStatement on a closed
            // result set throws.
            Statement stmt = result.getStatement();
            result.close();
            close(stmt);
        } catch (SQLException e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * 关闭语句；没有事务占用时也关闭连接
     */
    public static void close(Statement stmt) {
        try {
            if(stmt==null || stmt.isClosed()) {
                return;
            }
            // Likewise, the connection is fetched before stmt.close. It is left open when
            // auto-commit is off, so a running transaction can still be committed by its owner.
            Connection connection = stmt.getConnection();
            stmt.close();
            if(!connection.isClosed() && connection.getAutoCommit()) {
                connection.close();
            }
        } catch (SQLException e) {
            Logger.printStackTrace(e);
        }
    }
}
