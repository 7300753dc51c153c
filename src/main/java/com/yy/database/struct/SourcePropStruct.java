/*
 * Holds the driver class name, URL, user and password for one JDBC source. Database.getSource
 * fills it, storing the password already decoded, and getUpdatableStatement reads it to open a
 * connection.
 */
package com.yy.database.struct;

/**
 * 数据源的连接属性
 */
public class SourcePropStruct {
    private String driver;
    private String url;
    private String user;
    private String password;

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
