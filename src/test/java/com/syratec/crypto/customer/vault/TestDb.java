/*
 * Gives tests a ConnectionSupplier per database, plus two helpers that run statements or read one
 * number through it. The settings are resolved once, when the class loads.
 */
package com.syratec.crypto.customer.vault;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC settings for the tests: system properties vault.db.url, vault.db.user and vault.db.password,
 * else the environment's VAULT_DB_URL, VAULT_DB_USER and VAULT_DB_PASSWORD, else the local MariaDB
 * that scripts/mariadb.sh sets up.
 */
final class TestDb {
    private static final String URL = setting("vault.db.url", "VAULT_DB_URL", "jdbc:mariadb://localhost:3306/");
    private static final String USER = setting("vault.db.user", "VAULT_DB_USER", "vault");
    private static final String PASSWORD = setting("vault.db.password", "VAULT_DB_PASSWORD", "vault");

    private TestDb() {
    }

    static ConnectionSupplier connections(String database) {
        return () -> DriverManager.getConnection(URL + database, USER, PASSWORD);
    }

    static void execute(ConnectionSupplier db, String... statements) throws SQLException {
        try (Connection conn = db.get(); Statement stmt = conn.createStatement()) {
            // Statements run in order on one connection; the first failure stops the rest and
            // propagates.
            for (String sql : statements) {
                stmt.executeUpdate(sql);
            }
        }
    }

    static long queryLong(ConnectionSupplier db, String sql) throws SQLException {
        try (Connection conn = db.get(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (!rs.next()) {
                throw new SQLException("No row for " + sql);
            }
            // Only the first column of the first row counts; a SQL NULL there reads as 0.
            return rs.getLong(1);
        }
    }

    private static String setting(String property, String environment, String fallback) {
        // The environment value is the default for getProperty, so a set system property wins over
        // the variable.
        String value = System.getProperty(property, System.getenv(environment));
        return value != null ? value : fallback;
    }
}
