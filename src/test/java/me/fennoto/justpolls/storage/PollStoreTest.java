/*
 * Runs the same schema and store checks on two databases: an in-memory SQLite one, and a MariaDB
 * named by a system property. The MariaDB case is skipped when no server is named, and its tables
 * are dropped first so every run begins empty. The store test takes one poll through creation,
 * each vote outcome, the tally, ending, the webhook-pending list and deletion, and takes a second
 * poll through scheduling and cancelling. It uses fixed millisecond timestamps rather than the
 * clock.
 */
package me.fennoto.justpolls.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletionException;

import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollStatus;
import me.fennoto.justpolls.model.VoteOutcome;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The schema and the store, once on SQLite and once on MariaDB (given by -Djustpolls.test.mariadb=HOST:PORT/DB). */
class PollStoreTest {
    private Database db;

    private Database open(String dialect) throws Exception {
        // The field is set here so that close() can shut the database after the test.
        if (dialect.equals("sqlite")) return db = new Database(DbConfig.memory());
        String target = System.getProperty("justpolls.test.mariadb", "");
        // Without the property the MariaDB case is skipped rather than failed, and db stays null.
        assumeTrue(!target.isEmpty(), "no MariaDB given");
        // For example, localhost:3306/polls gives host localhost, port 3306 and database polls.
        String[] hostPort = target.split("/")[0].split(":");
        db = new Database(new DbConfig(DbConfig.Dialect.MARIADB, null, hostPort[0], Integer.parseInt(hostPort[1]),
                target.split("/")[1], System.getProperty("justpolls.test.mariadb.user", "justpolls"),
                System.getProperty("justpolls.test.mariadb.password", "justpolls"), 2, ""));
        // A MariaDB server keeps its tables between runs, so they are dropped here and every run
        // migrates from nothing.
        db.call(c -> {
            try (Statement st = c.createStatement()) {
                for (String t : List.of("schema", "polls", "options", "votes", "meta"))
                    st.execute("DROP TABLE IF EXISTS " + Migrations.table(t));
            }
            return null;
        });
        return db;
    }

    @AfterEach
    void close() {
        // db is null when the MariaDB case was skipped.
        if (db != null) db.close();
    }

    /**
     * The poll has three options, Yes, No and Maybe, and runs 60_000 ms. configKey is the key that
     * latestByConfigKey looks up.
     */
    private static NewPoll poll(String title, String configKey) {
        return new NewPoll(title, "", List.of("Yes", "No", "Maybe"), 60_000, 0, true, true, -1, "", configKey, 0, "test");
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void migratesOnce(String dialect) throws Exception {
        Database d = open(dialect);
        // Both runs return 1, and the schema table holds a single row, so the migration is not
        // recorded twice.
        assertEquals(1, Migrations.migrate(d));
        assertEquals(1, Migrations.migrate(d));
        assertEquals(Integer.valueOf(1), d.<Integer>call(c -> {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + Migrations.table("schema"))) {
                rs.next();
                return rs.getInt(1);
            }
        }));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void storesPollsVotesAndTransitions(String dialect) throws Exception {
        Database d = open(dialect);
        Migrations.migrate(d);
        PollStore store = new PollStore(d);
        // The salt is created once and read back unchanged, both here and after the deletions
        // below.
        String salt = store.salt();
        assertEquals(salt, store.salt());

        // A 60_000 ms poll started at 1_000 ends at 61_000.
        Poll p = store.create(poll("Lunch?", "lunch"), 1_000, PollStatus.ACTIVE).join();
        assertEquals(61_000, p.endAt());
        assertEquals(List.of("Yes", "No", "Maybe"), store.find(p.id).join().orElseThrow().options);
        assertEquals(VoteOutcome.VOTED, store.vote(p.id, "a", 0, 3, false, 2_000).join());
        assertEquals(VoteOutcome.VOTED, store.vote(p.id, "b", 0, 3, false, 2_000).join());
        // Voter a tries to vote again: refused while changes are not allowed, CHANGED to option 2
        // once they are, then ALREADY_VOTED for the same choice even with changes allowed.
        assertEquals(VoteOutcome.ALREADY_VOTED, store.vote(p.id, "a", 1, 3, false, 2_000).join());
        assertEquals(VoteOutcome.CHANGED, store.vote(p.id, "a", 2, 3, true, 2_000).join());
        assertEquals(VoteOutcome.ALREADY_VOTED, store.vote(p.id, "a", 2, 3, true, 2_000).join());
        // Index 3 lies outside 0..2 for a poll with three options.
        assertEquals(VoteOutcome.INVALID_OPTION, store.vote(p.id, "c", 3, 3, false, 2_000).join());
        // An insert that fails for another reason than a duplicate fails the vote.
        d.call(c -> c.createStatement().execute("CREATE TRIGGER vote_fails BEFORE INSERT ON " + Migrations.table("votes")
                + (dialect.equals("sqlite") ? " BEGIN SELECT abs(-9223372036854775808); END" : " FOR EACH ROW SIGNAL SQLSTATE '45000'")));
        // The trigger makes every insert fail, through integer overflow in SQLite's abs or a
        // signalled SQLSTATE in MariaDB. The error comes out of join as a CompletionException, not
        // as an outcome.
        assertThrows(CompletionException.class, () -> store.vote(p.id, "c", 0, 3, false, 2_000).join());
        // a moved to option 2, b chose option 0, and c was never counted, giving {1, 0, 1}.
        assertArrayEquals(new int[]{1, 0, 1}, store.tally(p.id, 3).join());
        assertEquals(2, store.loadOpen().join().getFirst().votes().size());

        // transition succeeds only from the expected status, so repeating ACTIVE to ENDED returns
        // false.
        assertTrue(store.transition(p.id, PollStatus.ACTIVE, PollStatus.ENDED, true).join());
        assertFalse(store.transition(p.id, PollStatus.ACTIVE, PollStatus.ENDED, true).join());
        assertEquals(VoteOutcome.CLOSED, store.vote(p.id, "d", 0, 3, false, 3_000).join());
        // Because the poll was ended with the last argument true, it is listed as waiting for its
        // webhook post.
        assertEquals(List.of(p.id), store.loadWebhookPending().join().stream().map(x -> x.id).toList());
        // An ended poll cannot be cancelled.
        assertFalse(store.cancel(p.id).join());

        // A second poll from the lunch entry, scheduled at 5_000, becomes the latest for that key.
        Poll next = store.create(poll("Lunch again?", "lunch"), 5_000, PollStatus.SCHEDULED).join();
        assertEquals(next.id, store.latestByConfigKey("lunch").join().orElseThrow().id());
        assertTrue(store.latestByConfigKey("dinner").join().isEmpty());
        assertTrue(store.cancel(next.id).join());
        assertEquals(PollStatus.CANCELLED, store.find(next.id).join().orElseThrow().status());
        // recent lists the newest poll first.
        assertEquals(List.of(next.id, p.id), store.recent(5).join().stream().map(x -> x.id).toList());

        // Deleting a poll also removes its votes, so the tally falls to zeros, and a second delete
        // returns false.
        assertTrue(store.delete(p.id).join());
        assertTrue(store.find(p.id).join().isEmpty());
        assertArrayEquals(new int[]{0, 0, 0}, store.tally(p.id, 3).join());
        assertFalse(store.delete(p.id).join());
        assertEquals(salt, store.salt());
    }
}
