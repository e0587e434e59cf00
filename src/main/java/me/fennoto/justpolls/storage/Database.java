/*
 * Opens a Hikari connection pool for SQLite, as a file or in memory, or for MariaDB, and pairs it
 * with a fixed pool of daemon threads matching the pool's connection limit. supply queues work on
 * those threads and runs it through call, which borrows one connection for a single function and
 * then returns it. transaction wraps a function in commit or rollback on a connection the caller
 * already holds. close stops the executor before the pool, so queued work can still get
 * connections.
 */
package me.fennoto.justpolls.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection pool plus the database operations executor.
 *
 * <p>All blocking SQL submitted through {@link #supply} runs on a dedicated
 * executor sized to the connection pool; callers receive a {@link CompletableFuture}.
 */
public final class Database implements AutoCloseable {
    private final DbConfig config;
    private final HikariDataSource dataSource;
    private final ExecutorService executor;

    public Database(DbConfig config) {
        this.config = config;

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("JustPolls-DB");
        hikari.setMaximumPoolSize(config.poolSize());

        switch (config.dialect()) {
            case SQLITE -> {
                // Applied to every SQLite connection: enforce foreign keys, wait up to 10000 ms on
                // a locked database instead of failing at once, and begin transactions with an
                // immediate write lock.
                String params = "?foreign_keys=on&busy_timeout=10000&transaction_mode=IMMEDIATE";
                if (config.sqliteFile() == null) {
                    hikari.setJdbcUrl("jdbc:sqlite::memory:" + params);
                    // In-memory databases exist per connection: one connection only, and never
                    // retired, since a new connection would open a new, empty database.
                    hikari.setMaximumPoolSize(1);
                    hikari.setMaxLifetime(0);
                } else {
                    // File databases also get write-ahead logging so readers can run beside a
                    // writer; the absolute path keeps the URL independent of the working
                    // directory.
                    hikari.setJdbcUrl("jdbc:sqlite:" + config.sqliteFile().toAbsolutePath()
                            + params + "&journal_mode=WAL&synchronous=NORMAL");
                }
                hikari.setDriverClassName("org.sqlite.JDBC");
            }
            case MARIADB -> {
                // The sslMode parameter is added only when the setting is non-blank; a blank value
                // leaves the driver default.
                hikari.setJdbcUrl("jdbc:mariadb://" + config.host() + ":" + config.port() + "/"
                        + config.database() + "?useUnicode=true&characterEncoding=utf8"
                        + (config.sslMode().isBlank() ? "" : "&sslMode=" + config.sslMode()));
                hikari.setUsername(config.user());
                hikari.setPassword(config.password());
                hikari.setDriverClassName("org.mariadb.jdbc.Driver");
            }
            default -> {
            }
        }

        this.dataSource = new HikariDataSource(hikari);
        AtomicInteger threadCounter = new AtomicInteger();
        // Thread count is read back from Hikari after the in-memory override, so an in-memory
        // database gets one thread and a file or MariaDB database gets config.poolSize().
        this.executor = Executors.newFixedThreadPool(hikari.getMaximumPoolSize(), r -> {
            Thread t = new Thread(r, "JustPolls-DB-" + threadCounter.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public DbConfig.Dialect dialect() {
        return this.config.dialect();
    }

    /** Runs blocking SQL work asynchronously on the database executor. */
    public <T> CompletableFuture<T> supply(SqlFunction<Connection, T> work) {
        // A checked SQLException is wrapped in CompletionException so the future completes
        // exceptionally with the SQLException as its cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(work);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /** Runs blocking SQL work synchronously on the calling thread. */
    public <T> T call(SqlFunction<Connection, T> work) throws SQLException {
        // try-with-resources returns the connection to the pool even when work throws, so work
        // must not keep the connection after apply returns.
        try (Connection connection = this.dataSource.getConnection()) {
            return work.apply(connection);
        }
    }

    /** Runs a block inside a transaction with auto-commit restored afterwards. */
    public static <T> T transaction(Connection connection, SqlFunction<Connection, T> work)
            throws SQLException {
        // Auto-commit is restored in finally so a pooled connection goes back in the state it
        // arrived in, even when commit or rollback throws.
        boolean previous = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = work.apply(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                connection.rollback();
            } catch (SQLException rollback) {
                // A failed rollback is attached to the original error instead of replacing it.
                e.addSuppressed(rollback);
            }
            throw e;
        } finally {
            connection.setAutoCommit(previous);
        }
    }

    @Override
    public void close() {
        this.executor.shutdown();
        try {
            // Queued work gets up to ten seconds to finish before running tasks are interrupted;
            // the pool closes only afterwards so they keep their connections.
            if (!this.executor.awaitTermination(10, TimeUnit.SECONDS)) {
                this.executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        this.dataSource.close();
    }
}
