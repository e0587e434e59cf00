/*
 * Starts and stops a TestServer to check the whole plugin: the startup banner and schema, command
 * aliases, a clean shutdown, an old config gaining new options with a backup, the console info
 * block, reload of messages and config polls, metrics staying off, the debug-click command, and
 * tab suggestions. The banner and goodbye lines are read from a captured standard error.
 */
package me.fennoto.justpolls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.logging.Logger;

import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.util.Stats;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, config update, the info block, reload, metrics, debug-click and suggestions. */
class StartTest {
    @TempDir
    Path dir;

    /** The banner and the goodbye line go to the component logger, which writes to standard error. */
    private static void awaitErr(ByteArrayOutputStream err, String text) throws InterruptedException {
        // Polls up to 100 times every 50 ms, about 5 s, before the assertion below reports the
        // whole output.
        for (int i = 0; i < 100 && !err.toString(StandardCharsets.UTF_8).contains(text); i++) Thread.sleep(50);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains(text), err.toString(StandardCharsets.UTF_8));
    }

    @Test
    void startsWithSchemaAndCommandsAndStopsCleanly() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Captures standard error for the whole test; the finally block puts the old stream back.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try (TestServer s = TestServer.start(dir)) {
            // The banner reports the storage type and the schema version.
            awaitErr(err, "Storage   SQLite (schema v1)");
            s.run("poll list").await("There are no polls to vote in right now.");
            // Both aliases must be registered as commands.
            s.run("polls list", "justpolls list").absent("Unknown command");
            // Opens the SQLite file directly to read the schema version table.
            try (var c = DriverManager.getConnection("jdbc:sqlite:" + s.data.resolve("justpolls.db"));
                 ResultSet rs = c.createStatement().executeQuery("SELECT MAX(version) FROM justpolls_schema")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
            s.run().server.stop();
            s.await("Disabling JustPolls");
            awaitErr(err, "JustPolls disabled. Goodbye!");
            // After disable, the plugin no longer holds a context.
            assertEquals(null, s.plugin().context());
        } finally {
            System.setErr(stderr);
        }
    }

    @Test
    void oldConfigGainsNewOptionsWithCommentsAndKeepsValues() throws Exception {
        Path config = dir.resolve("plugins/JustPolls/config.yml");
        Files.createDirectories(config.getParent());
        // A config with no config-version, only a locale and one voting value.
        Files.writeString(config, "locale: en\nvoting:\n  allow-change: true\n");
        // Constructed without start, yet the config is already updated, as the asserts below show.
        try (TestServer s = new TestServer(dir)) {
            String text = Files.readString(config);
            assertTrue(text.contains("config-version: 1"), text);
            assertTrue(text.contains("allow-change: true"), text);
            assertTrue(text.contains("# Check for new JustPolls versions") && text.contains("update-check: true"), text);
            // New sections come in with their comments and a blank line before them.
            assertTrue(text.contains("\n\n# Chat announcements.\nannounce:\n  # Announce poll starts"), text);
            // The old file is kept with a -v0 suffix.
            assertTrue(Files.exists(dir.resolve("plugins/JustPolls/config.yml.bak-v0")));
            // The value from the old file wins over the default.
            assertTrue(s.ctx().settings().voting().allowChange());
        }
    }

    @Test
    void consoleGetsInfoAndAdminBlock() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The bare command prints the info block; the console also gets the admin lines.
            s.run("justpolls");
            s.await("JustPolls v1.0.0");
            s.await("/polls manage");
        }
    }

    @Test
    void reloadPicksUpMessagesAndConfigPolls() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            Path messages = s.data.resolve("messages_en.yml");
            Files.writeString(messages, Files.readString(messages)
                    .replace("There are no polls to vote in right now.", "Nothing to vote on."));
            Path config = s.data.resolve("config.yml");
            // Adds a config poll in place of the empty polls map.
            Files.writeString(config, Files.readString(config).replace("polls: {}",
                    "polls:\n  weekly:\n    title: Weekly\n    options: [A, B]\n    duration: 1h\n"));
            s.run("justpolls reload").await("Configuration and messages reloaded.");
            s.retry("justpolls list", "#1 Weekly");
            // Once the new poll has ended, list shows the edited empty message.
            s.run("justpolls end 1", "justpolls list").await("Nothing to vote on.");
        }
    }

    @Test
    void metricsStayOffWithoutSettingOrId() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            Settings on = s.ctx().settings();
            // Metrics are on by default.
            assertTrue(on.metrics());
            // The build has no bStats id, so metrics stay off even when switched on.
            assertFalse(Stats.start(s.plugin(), on));
            s.ctx().plugin.getConfig().set("metrics", false);
            assertFalse(Stats.start(s.plugin(), Settings.load(s.plugin().getConfig(), Logger.getAnonymousLogger())));
        }
    }

    @Test
    void debugClickVotesForAPlayer() throws Exception {
        // The property enables debug-click; it is JVM-wide, so the finally block clears it for
        // other tests.
        System.setProperty("justpolls.debug", "true");
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alex", "justpolls quick 10m Fruit | Apple | Pear").await("Poll #1 Fruit started");
            // The console clicks for Alex: option 1 is Pear.
            s.run("justpolls debug-click Alex vote {p:1L,o:1}").await("[to Alex]", "You voted for Pear.");
            // A player cannot use debug-click.
            s.run("as Alex justpolls debug-click Alex vote {p:1L,o:0}").await("[to Alex]", "Incorrect argument");
        } finally {
            System.clearProperty("justpolls.debug");
        }
    }

    @Test
    void suggestsOpenPollIds() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("justpolls quick 10m One | A | B").await("Poll #1 One started");
            s.run("justpolls quick 10m Two | A | B").await("Poll #2 Two started");
            s.run("justpolls end 1").await("Poll #1 ended.");
            // Only the open poll is suggested; poll 1 has ended.
            s.run("tab console justpolls vote ").await("Suggestions: [2]");
            // Both subcommands starting with "e" are suggested.
            s.run("tab console justpolls e").await("Suggestions: [end, extend]");
        }
    }
}
