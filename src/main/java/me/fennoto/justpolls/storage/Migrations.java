package me.fennoto.justpolls.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Versioned schema migrations.
 *
 * Each version is a block of statements; applied versions are recorded in
 * {@code justpolls_schema}. Statements use the placeholders {@code {ID}} and
 * {@code {BLOB}} for dialect-specific column types and are written for SQLite;
 * the MariaDB variants are derived by {@link #dialect}.
 */
public final class Migrations {
    /** Table prefix. */
    public static final String PREFIX = "justpolls_";

    private Migrations() {
    }

    /** Table name with the prefix applied. */
    public static String table(String name) {
        return PREFIX + name;
    }

    /** Ordered migrations. Append new versions at the end; never edit released ones. */
    private static final List<List<String>> VERSIONS = List.of(
            // v1: core schema.
            List.of(
                    """
                    CREATE TABLE {P}polls (
                      id {ID},
                      title VARCHAR(256) NOT NULL,
                      description TEXT NOT NULL,
                      status VARCHAR(12) NOT NULL,
                      start_at BIGINT NOT NULL,
                      end_at BIGINT NOT NULL,
                      created_at BIGINT NOT NULL,
                      created_by VARCHAR(64) NOT NULL,
                      discord INT NOT NULL,
                      auto_open INT NOT NULL,
                      open_delay BIGINT NOT NULL,
                      permission VARCHAR(128) NOT NULL,
                      config_key VARCHAR(64) NULL,
                      repeat_ms BIGINT NOT NULL,
                      webhook_pending INT NOT NULL
                    )""",
                    "CREATE INDEX {P}polls_status ON {P}polls (status)",
                    "CREATE INDEX {P}polls_config ON {P}polls (config_key)",
                    """
                    CREATE TABLE {P}options (
                      poll_id BIGINT NOT NULL,
                      idx INT NOT NULL,
                      label VARCHAR(256) NOT NULL,
                      PRIMARY KEY (poll_id, idx)
                    )""",
                    """
                    CREATE TABLE {P}votes (
                      poll_id BIGINT NOT NULL,
                      voter VARCHAR(64) NOT NULL,
                      option_idx INT NOT NULL,
                      voted_at BIGINT NOT NULL,
                      PRIMARY KEY (poll_id, voter)
                    )""",
                    """
                    CREATE TABLE {P}meta (
                      k VARCHAR(32) NOT NULL PRIMARY KEY,
                      v VARCHAR(128) NOT NULL
                    )"""));

    /** The newest schema version this build understands. */
    public static int latestVersion() {
        // Versions are numbered from 1, so the latest version equals the number of entries.
        return VERSIONS.size();
    }

    /** Applies pending migrations up to the latest version; returns the new version. */
    public static int migrate(Database db) throws SQLException {
        return migrate(db, VERSIONS.size());
    }

    /**
     * Applies pending migrations up to {@code targetVersion} and returns the
     * resulting version.
     */
    public static int migrate(Database db, int targetVersion) throws SQLException {
        return db.call(connection -> {
            ensureVersionTable(connection);
            int current = currentVersion(connection);
            // The target is capped at the known versions, and a target at or below the current
            // version applies nothing. Example: current 0, target 5, one version known: only v1
            // runs and 1 is returned.
            for (int v = current + 1; v <= Math.min(targetVersion, VERSIONS.size()); v++) {
                int version = v;
                // Each version runs in its own transaction together with its schema row. A failure
                // rolls back that version only and leaves earlier versions recorded.
                Database.transaction(connection, c -> {
                    // Versions are 1-based; the list is 0-based.
                    for (String statement : VERSIONS.get(version - 1)) {
                        try (Statement st = c.createStatement()) {
                            st.execute(dialect(statement, db.dialect()));
                        }
                    }
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO " + table("schema") + " (version) VALUES (?)")) {
                        ps.setInt(1, version);
                        ps.executeUpdate();
                    }
                    return null;
                });
            }
            // The version is read back from the table, not taken from the loop counter.
            return currentVersion(connection);
        });
    }

    private static void ensureVersionTable(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // IF NOT EXISTS lets this run on every startup.
            st.execute("CREATE TABLE IF NOT EXISTS " + table("schema")
                    + " (version INT NOT NULL PRIMARY KEY)");
        }
    }

    private static int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM " + table("schema"))) {
            // MAX over an empty table returns one NULL row, and getInt reads NULL as 0. A fresh
            // database therefore reports version 0.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Replaces the table prefix and dialect placeholders in a statement. */
    private static String dialect(String statement, DbConfig.Dialect dialect) {
        // The prefix is substituted first, for every dialect. Then the type placeholders are
        // filled per dialect.
        String withPrefix = statement.replace("{P}", PREFIX);
        return switch (dialect) {
            // In SQLite an INTEGER PRIMARY KEY aliases the rowid. AUTOINCREMENT stops ids of
            // deleted rows from being reused.
            case SQLITE -> withPrefix.replace("{ID}", "INTEGER PRIMARY KEY AUTOINCREMENT")
                    .replace("{BLOB}", "BLOB");
            case MARIADB -> withPrefix.replace("{ID}", "BIGINT PRIMARY KEY AUTO_INCREMENT")
                    .replace("{BLOB}", "LONGBLOB");
        };
    }
}
