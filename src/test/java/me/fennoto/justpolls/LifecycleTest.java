/*
 * Checks the timed parts of poll life on a TestServer, with the relevant config values passed to
 * start as key-value pairs. It covers ballots opening after a poll starts or when a player joins,
 * with per-player opt-out; a config poll with a start time two seconds ahead; a quick poll ending
 * by itself; and a repeating config poll.
 */
package me.fennoto.justpolls;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-open, polls starting and ending on time, and config polls. */
class LifecycleTest {
    @TempDir
    Path dir;

    @Test
    void ballotOpensAfterStartAndJoinUnlessOptedOut() throws Exception {
        try (TestServer s = TestServer.start(dir, "auto-open.on-start-delay", "1s", "auto-open.on-join-delay", "1s")) {
            // Bob opts out; the quit and rejoin check that the opt-out outlasts a new session.
            s.run("join Alex", "join Bob", "as Bob justpolls autoopen off").await("[to Bob]", "no longer open for you");
            s.run("quit Bob", "join Bob");
            s.run("justpolls quick 10m Fruit | Apple | Pear").await("[dialog to Alex] Fruit");
            // Carl joins after the start, so the on-join delay opens the ballot for him.
            s.run("join Carl").await("[dialog to Carl] Fruit");
            s.absent("[dialog to Bob]");
            // The bare command turns auto-open back on for Bob.
            s.run("as Bob justpolls autoopen").await("[to Bob]", "New polls will open for you.");
        }
    }

    @Test
    void pollsStartAndEndOnTime() throws Exception {
        // A start two seconds ahead, with nanoseconds dropped so the string has no fraction of a
        // second.
        String start = LocalDateTime.now().plusSeconds(2).withNano(0).toString();
        // min-duration 1s lets the 2s quick poll below pass the creation minimum.
        try (TestServer s = TestServer.start(dir, "creation.min-duration", "1s", "polls.later.title", "Later",
                "polls.later.options", List.of("A", "B"), "polls.later.duration", "1h", "polls.later.start", start)) {
            // The config poll appears as scheduled before its start time.
            s.run("join Alex").retry("justpolls list", "#1 Later (starts in");
            s.await("[to Alex]", "New poll: Later");
            s.await("[sound to Alex] minecraft:block.note_block.pling");
            // The config poll took id #1, so this one is #2.
            s.run("justpolls quick 2s Fruit | Apple | Pear").await("Poll #2 Fruit started");
            s.run("as Alex justpolls vote 2").await("[dialog to Alex] Fruit");
            // Button 2 is Pear, the second option.
            s.run("click Alex 2").await("You voted for Pear.");
            s.await("[to Alex]", "Poll ended: Fruit");
            // Pear has the only vote: 1 of 1 is 100.0%.
            s.await("[to Alex]", "Winner: Pear (100.0%, 1)");
        }
    }

    @Test
    void configPollIsCreatedOnceThenRepeats() throws Exception {
        try (TestServer s = TestServer.start(dir, "polls.daily.title", "Daily", "polls.daily.options", List.of("A", "B"),
                "polls.daily.duration", "1s", "polls.daily.repeat", "3s")) {
            // The first reload creates the config poll as #1.
            s.run("justpolls reload").retry("justpolls list", "#1 Daily");
            // Straight after, no second copy exists.
            s.absent("#2 Daily");
            // Waits past the 3 s repeat so the next reload creates #2.
            Thread.sleep(3500);
            s.run("justpolls reload").retry("justpolls list", "#2 Daily");
        }
    }
}
