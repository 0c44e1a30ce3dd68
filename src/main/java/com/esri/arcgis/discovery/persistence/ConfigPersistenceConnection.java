/*
 * Holds the four settings a config persistence is given on connect: the connection string, the
 * database driver, and an account name and password. Each setter returns this, so a connection can
 * be built in one chained expression. No value is checked, so any field may stay null.
 */
package com.esri.arcgis.discovery.persistence;

/**
 * Where a config persistence keeps its entries: a folder, or a database with its driver and account.
 */
public class ConfigPersistenceConnection {
    private String connectionString;
    private String databaseDriver;
    private String userName;
    private String password;

    public String getConnectionString() {
        return connectionString;
    }

    public ConfigPersistenceConnection setConnectionString(String connectionString) {
        this.connectionString = connectionString;
        return this;
    }

    public String getDatabaseDriver() {
        return databaseDriver;
    }

    public ConfigPersistenceConnection setDatabaseDriver(String databaseDriver) {
        this.databaseDriver = databaseDriver;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ConfigPersistenceConnection setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is stored and returned exactly as set.
     */
    public ConfigPersistenceConnection setPassword(String password) {
        this.password = password;
        return this;
    }
}
