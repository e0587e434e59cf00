/*
 * Maps polls, their option labels, votes and a key/value meta table onto the prefixed tables named
 * through Migrations. Every method except salt runs through Database.supply on the database
 * executor and returns a CompletableFuture; salt blocks the caller through Database.call.
 * Multi-row writes (create, vote, delete) run inside Database.transaction on one connection, while
 * status changes use conditional UPDATEs whose row count reports whether the expected status still
 * held. readPolls turns a SQL tail into Poll objects with one options query per poll, and only
 * loadOpen also fills vote maps. Statuses are stored as PollStatus names and booleans as 0 or 1.
 */
package me.fennoto.justpolls.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollStatus;
import me.fennoto.justpolls.model.VoteOutcome;

import org.jspecify.annotations.Nullable;

/** All polls SQL, behind a clean API. */
public final class PollStore {
    /**
     * Each name carries the Migrations prefix, so POLLS is "justpolls_polls".
     */
    private static final String POLLS = Migrations.table("polls");
    private static final String OPTIONS = Migrations.table("options");
    private static final String VOTES = Migrations.table("votes");
    private static final String META = Migrations.table("meta");

    private final Database db;

    /**
     * readPolls reads these columns by name, so their order here affects only the SELECT text.
     */
    private static final String COLUMNS =
            "id, title, description, status, start_at, end_at, created_at, created_by, "
                    + "discord, auto_open, open_delay, permission, config_key, repeat_ms, webhook_pending";

    public PollStore(Database db) {
        this.db = db;
    }

    /** Returns the salt for voter hashes, generating it on first use. Runs synchronously. */
    public String salt() throws SQLException {
        // The salt is a random UUID string stored under the meta key "voter-salt"; once stored,
        // every later call returns the same value.
        return this.db.call(c -> {
            String existing = metaValue(c, "voter-salt");
            if (existing != null) {
                return existing;
            }
            // The primary key on k rejects a second insert, so of two racing callers only one
            // value survives.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + META + " (k, v) VALUES (?, ?)")) {
                ps.setString(1, "voter-salt");
                ps.setString(2, UUID.randomUUID().toString());
                ps.executeUpdate();
            } catch (SQLException ignored) {
                // A concurrent instance inserted it first; read the winner below.
            }
            // If the insert failed for a reason other than an existing key, no row exists and
            // requireNonNull throws NullPointerException instead of returning null.
            return Objects.requireNonNull(metaValue(c, "voter-salt"));
        });
    }

    @Nullable
    private static String metaValue(Connection c, String key) throws SQLException {
        // Returns null when the key has no row.
        try (PreparedStatement ps = c.prepareStatement("SELECT v FROM " + META + " WHERE k = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // ---- Creation ----

    public CompletableFuture<Poll> create(NewPoll spec, long now, PollStatus status) {
        // The poll row and its option rows are written in one transaction, so a failure while
        // inserting options leaves no poll behind.
        return this.db.supply(c -> Database.transaction(c, tx -> {
            // Example: startAt 0, now 1000 and durationMs 60000 give start 1000 and end 61000; a
            // startAt of 5000 would give start 5000 and end 65000.
            long start = Math.max(spec.startAt(), now); // "now" (and earlier) starts immediately
            long end = start + spec.durationMs();
            long id;
            // Thirteen bound parameters; webhook_pending is the literal 0, matching the false
            // passed to the returned Poll.
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO " + POLLS + " (title, description, status, start_at, end_at, created_at, "
                            + "created_by, discord, auto_open, open_delay, permission, config_key, repeat_ms, "
                            + "webhook_pending) VALUES "
                            + "(?,?,?,?,?,?,?,?,?,?,?,?,?,0)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, spec.title());
                ps.setString(2, spec.description());
                ps.setString(3, status.name());
                ps.setLong(4, start);
                ps.setLong(5, end);
                ps.setLong(6, now);
                ps.setString(7, spec.createdBy());
                ps.setInt(8, spec.discord() ? 1 : 0);
                ps.setInt(9, spec.autoOpen() ? 1 : 0);
                ps.setLong(10, spec.openDelayMs());
                ps.setString(11, spec.permission());
                ps.setString(12, spec.configKey());
                ps.setLong(13, spec.repeatMs());
                ps.executeUpdate();
                // The new id comes from the generated keys of the insert and is needed before the
                // option rows can reference it.
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    id = keys.getLong(1);
                }
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO " + OPTIONS + " (poll_id, idx, label) VALUES (?,?,?)")) {
                // Each option's idx is its list position, which options() restores with ORDER BY
                // idx and which vote option numbers refer to.
                for (int i = 0; i < spec.options().size(); i++) {
                    ps.setLong(1, id);
                    ps.setInt(2, i);
                    ps.setString(3, spec.options().get(i));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // The Poll is built from the inputs and computed times rather than re-read from the
            // table.
            return new Poll(id, spec.title(), spec.description(), spec.options(), status, start,
                    end, now, spec.createdBy(), spec.discord(), spec.autoOpen(), spec.openDelayMs(),
                    spec.permission(), spec.configKey(), spec.repeatMs(), false);
        }));
    }

    // ---- Loading ----

    public CompletableFuture<List<Poll>> loadOpen() {
        return this.db.supply(c -> {
            // The tail has no placeholder, so no id is passed.
            List<Poll> polls = readPolls(c, "WHERE status IN ('SCHEDULED','ACTIVE') ORDER BY id", null);
            for (Poll poll : polls) {
                // Vote maps are read on the same connection, one query per open poll.
                poll.replaceVotes(votes(c, poll.id));
            }
            return polls;
        });
    }

    public CompletableFuture<List<Poll>> loadWebhookPending() {
        // Ended polls still awaiting their webhook, loaded without vote maps.
        return this.db.supply(c -> readPolls(c,
                "WHERE status = 'ENDED' AND webhook_pending = 1 ORDER BY id", null));
    }

    public CompletableFuture<Optional<Poll>> find(long id) {
        return this.db.supply(c -> {
            // The id fills the tail's single placeholder; since id is the primary key, at most one
            // poll comes back.
            List<Poll> polls = readPolls(c, "WHERE id = ?", id);
            return polls.stream().findFirst();
        });
    }

    /** Most recent polls, newest first, without loading vote maps. */
    public CompletableFuture<List<Poll>> recent(int limit) {
        // The limit is clamped to at least 1: a limit of 0 or -5 returns the single newest poll.
        return this.db.supply(c -> readPolls(c, "ORDER BY id DESC LIMIT " + Math.max(1, limit), null));
    }

    /** The id, status and start time of a poll with a config key. */
    public record ConfigPollRef(long id, PollStatus status, long startAt) {
    }

    /** The newest poll ever created with this config key, if any. */
    public CompletableFuture<Optional<ConfigPollRef>> latestByConfigKey(String key) {
        // Newest means highest id; only id, status and start_at are read, so no options are
        // loaded.
        return this.db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, status, start_at FROM " + POLLS
                            + " WHERE config_key = ? ORDER BY id DESC LIMIT 1")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next()
                            ? Optional.of(new ConfigPollRef(rs.getLong(1),
                            PollStatus.valueOf(rs.getString(2)), rs.getLong(3)))
                            : Optional.empty();
                }
            }
        });
    }

    private static List<Poll> readPolls(Connection c, String tail, @Nullable Long id) throws SQLException {
        List<Poll> polls = new ArrayList<>();
        // The tail supplies the WHERE and ORDER parts and must hold exactly one placeholder when
        // id is non-null and none when it is null.
        String sql = "SELECT " + COLUMNS + " FROM " + POLLS + " " + tail;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            if (id != null) {
                ps.setLong(1, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long pollId = rs.getLong("id");
                    // Each row triggers an options query on the same connection while this
                    // ResultSet is still open; PollStatus.valueOf throws IllegalArgumentException
                    // on a status string it does not know.
                    polls.add(new Poll(pollId, rs.getString("title"), rs.getString("description"),
                            options(c, pollId), PollStatus.valueOf(rs.getString("status")),
                            rs.getLong("start_at"), rs.getLong("end_at"), rs.getLong("created_at"),
                            rs.getString("created_by"), rs.getInt("discord") == 1,
                            rs.getInt("auto_open") == 1, rs.getLong("open_delay"),
                            rs.getString("permission"), rs.getString("config_key"),
                            rs.getLong("repeat_ms"), rs.getInt("webhook_pending") == 1));
                }
            }
        }
        return polls;
    }

    private static List<String> options(Connection c, long pollId) throws SQLException {
        List<String> labels = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT label FROM " + OPTIONS + " WHERE poll_id = ? ORDER BY idx")) {
            ps.setLong(1, pollId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    labels.add(rs.getString(1));
                }
            }
        }
        return labels;
    }

    private static Map<String, Integer> votes(Connection c, long pollId) throws SQLException {
        // Keyed by voter hash; the (poll_id, voter) primary key gives each voter at most one
        // entry.
        Map<String, Integer> votes = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT voter, option_idx FROM " + VOTES + " WHERE poll_id = ?")) {
            ps.setLong(1, pollId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    votes.put(rs.getString(1), rs.getInt(2));
                }
            }
        }
        return votes;
    }

    /** Per-option vote counts. */
    public CompletableFuture<int[]> tally(long pollId, int optionCount) {
        return this.db.supply(c -> {
            // Options with no vote rows stay at 0.
            int[] counts = new int[optionCount];
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT option_idx, COUNT(*) FROM " + VOTES + " WHERE poll_id = ? GROUP BY option_idx")) {
                ps.setLong(1, pollId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int idx = rs.getInt(1);
                        // Indexes outside the range are dropped: with optionCount 3 and rows
                        // (0,5), (2,1), (4,9) the result is [5,0,1].
                        if (idx >= 0 && idx < optionCount) {
                            counts[idx] = rs.getInt(2);
                        }
                    }
                }
            }
            return counts;
        });
    }

    // ---- Mutations ----

    /**
     * Records a vote attempt. The poll status is checked in the same transaction
     * as the write, so a vote racing with the poll closing is rejected.
     */
    public CompletableFuture<VoteOutcome> vote(long pollId, String voterHash, int option,
                                               int optionCount, boolean changeVote, long now) {
        return this.db.supply(c -> Database.transaction(c, tx -> {
            // The option range is checked before any query, so an out-of-range option never
            // touches the tables.
            if (option < 0 || option >= optionCount) {
                return VoteOutcome.INVALID_OPTION;
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT status FROM " + POLLS + " WHERE id = ?")) {
                ps.setLong(1, pollId);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing poll and any status other than ACTIVE both give CLOSED.
                    if (!rs.next() || !rs.getString(1).equals(PollStatus.ACTIVE.name())) {
                        return VoteOutcome.CLOSED;
                    }
                }
            }
            Integer previous = null;
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT option_idx FROM " + VOTES + " WHERE poll_id = ? AND voter = ?")) {
                ps.setLong(1, pollId);
                ps.setString(2, voterHash);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        previous = rs.getInt(1);
                    }
                }
            }
            if (previous != null) {
                // Example: a previous vote for option 1 with option 2 and changeVote true updates
                // the row and returns CHANGED; option 1 again, or changeVote false, returns
                // ALREADY_VOTED.
                if (!changeVote || previous == option) {
                    return VoteOutcome.ALREADY_VOTED;
                }
                try (PreparedStatement ps = tx.prepareStatement(
                        "UPDATE " + VOTES + " SET option_idx = ?, voted_at = ? WHERE poll_id = ? AND voter = ?")) {
                    ps.setInt(1, option);
                    ps.setLong(2, now);
                    ps.setLong(3, pollId);
                    ps.setString(4, voterHash);
                    ps.executeUpdate();
                }
                return VoteOutcome.CHANGED;
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO " + VOTES + " (poll_id, voter, option_idx, voted_at) VALUES (?,?,?,?)")) {
                ps.setLong(1, pollId);
                ps.setString(2, voterHash);
                ps.setInt(3, option);
                ps.setLong(4, now);
                ps.executeUpdate();
            } catch (SQLException duplicate) {
                // A concurrent vote by the same voter was inserted first: a constraint violation
                // (SQLite's code 19, SQLState 23xxx elsewhere). Any other failure goes to the caller.
                if (duplicate.getErrorCode() != 19 && !String.valueOf(duplicate.getSQLState()).startsWith("23")) {
                    throw duplicate;
                }
                return VoteOutcome.ALREADY_VOTED;
            }
            return VoteOutcome.VOTED;
        }));
    }

    /** Moves a poll to a new status; returns {@code false} if the row was no longer in the {@code from} status. */
    public CompletableFuture<Boolean> transition(long pollId, PollStatus from, PollStatus to,
                                                 boolean webhookPending) {
        // Not wrapped in a transaction; the single UPDATE checks and sets the status together, and
        // a count of 0 means the poll is missing or has already left the from status.
        return this.db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + POLLS + " SET status = ?, webhook_pending = ? WHERE id = ? AND status = ?")) {
                ps.setString(1, to.name());
                ps.setInt(2, webhookPending ? 1 : 0);
                ps.setLong(3, pollId);
                ps.setString(4, from.name());
                return ps.executeUpdate() == 1;
            }
        });
    }

    /** Cancels an open poll; returns {@code false} if it was already closed. */
    public CompletableFuture<Boolean> cancel(long pollId) {
        return this.db.supply(c -> {
            // Only SCHEDULED or ACTIVE polls can be cancelled, and a cancelled poll never waits
            // for a webhook.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + POLLS + " SET status = 'CANCELLED', webhook_pending = 0 "
                            + "WHERE id = ? AND status IN ('SCHEDULED','ACTIVE')")) {
                ps.setLong(1, pollId);
                return ps.executeUpdate() == 1;
            }
        });
    }

    public CompletableFuture<Void> setTimes(long pollId, long startAt, long endAt) {
        return this.db.supply(c -> {
            // No status check: the times are overwritten in any status, and an unknown id changes
            // nothing without reporting it.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + POLLS + " SET start_at = ?, end_at = ? WHERE id = ?")) {
                ps.setLong(1, startAt);
                ps.setLong(2, endAt);
                ps.setLong(3, pollId);
                ps.executeUpdate();
                return null;
            }
        });
    }

    public CompletableFuture<Void> setWebhookPending(long pollId, boolean pending) {
        return this.db.supply(c -> {
            // Unconditional like setTimes; an unknown id updates no row and is not reported.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + POLLS + " SET webhook_pending = ? WHERE id = ?")) {
                ps.setInt(1, pending ? 1 : 0);
                ps.setLong(2, pollId);
                ps.executeUpdate();
                return null;
            }
        });
    }

    public CompletableFuture<Boolean> delete(long pollId) {
        // Votes and options are deleted before the poll row in one transaction, and the result is
        // true only if the poll row itself existed.
        return this.db.supply(c -> Database.transaction(c, tx -> {
            for (String table : List.of(VOTES, OPTIONS)) {
                try (PreparedStatement ps = tx.prepareStatement(
                        "DELETE FROM " + table + " WHERE poll_id = ?")) {
                    ps.setLong(1, pollId);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = tx.prepareStatement("DELETE FROM " + POLLS + " WHERE id = ?")) {
                ps.setLong(1, pollId);
                return ps.executeUpdate() == 1;
            }
        }));
    }
}
