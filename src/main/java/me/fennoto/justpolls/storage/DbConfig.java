package me.fennoto.justpolls.storage;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Plain data contract for database settings. */
public record DbConfig(
        Dialect dialect,
        @Nullable Path sqliteFile,
        String host,
        int port,
        String database,
        String user,
        String password,
        int poolSize,
        String sslMode) {

    public enum Dialect {SQLITE, MARIADB}

    /** SQLite file database; {@code file == null} selects an in-memory database. */
    public static DbConfig sqlite(Path file, int poolSize) {
        // The network fields are empty placeholders; only the SQLite settings are used for this
        // dialect.
        return new DbConfig(Dialect.SQLITE, file, "", 0, "", "", "", poolSize, "");
    }

    /** In-memory database. */
    public static DbConfig memory() {
        // An in-memory database exists per connection, so this uses one connection. Database also
        // forces a pool size of 1 when the file is null.
        return new DbConfig(Dialect.SQLITE, null, "", 0, "", "", "", 1, "");
    }
}
