/*
 * Checks the rules the rest of the plugin relies on, mostly without a server: click payloads
 * surviving a round trip through Clicks and ClickData, salted voter hashes in an in-memory
 * database, WebhookSender posting to a local HTTP server, Durations parsing and formatting,
 * PollResult winners, and Settings falling back on bad config values with warnings.
 */
package me.fennoto.justpolls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.discord.WebhookSender;
import me.fennoto.justpolls.gui.ClickData;
import me.fennoto.justpolls.gui.Clicks;
import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.model.VoteOutcome;
import me.fennoto.justpolls.service.PollService;
import me.fennoto.justpolls.storage.Database;
import me.fennoto.justpolls.storage.DbConfig;
import me.fennoto.justpolls.storage.Migrations;
import me.fennoto.justpolls.storage.PollStore;
import me.fennoto.justpolls.util.Durations;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: click payloads, voter hashes, webhook posts, durations, settings. */
class RulesTest {

    /** A logger whose warnings the test can read. */
    static List<String> warnings(Logger log) {
        // Thread-safe list, since records may be published from any thread.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Keeps the test's warnings off the console; they go only to the handler below.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            // Stores the raw message, before any parameters are filled in.
            @Override public void publish(LogRecord r) { seen.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // A live list that grows as the logger publishes.
        return seen;
    }

    private static ClickData click(DialogAction action) {
        // Only custom click actions carry additions; any other action kind throws
        // ClassCastException here.
        return Clicks.parse(((DialogAction.CustomClickAction) action).additions());
    }

    @Test
    void clickPayloadsRoundTripAndBadOnesAreEmpty() {
        // A poll id above the int range must come back as the same long.
        ClickData vote = click(Clicks.vote(3_000_000_000L, 2));
        assertEquals(3_000_000_000L, vote.number("p", -1));
        assertEquals(2, vote.number("o", -1));
        ClickData extend = click(Clicks.admin("extend", 3, "n", -3_600_000L));
        assertEquals("extend", extend.text("a"));
        assertEquals(-3_600_000L, extend.number("n", 0));
        // "a" holds a string, so number gives the fallback.
        assertEquals(-1, extend.number("a", -1));
        // "p" holds a number, so text gives "".
        assertEquals("", extend.text("p"));
        // Escaped quotes inside an SNBT string, and byte booleans 1b and 0b.
        ClickData form = ClickData.parse("{title:\"Best \\\"pet\\\"\",discord:1b,auto_open:0b}");
        assertEquals("Best \"pet\"", form.text("title"));
        assertTrue(form.bool("discord"));
        assertFalse(form.bool("auto_open"));
        assertFalse(form.bool("missing"));
        // Unclosed SNBT does not parse, so the data is empty and the fallback is returned.
        assertEquals(-1, ClickData.parse("{p:3L").number("p", -1));
        // A list is not a compound, so this is empty as well.
        assertEquals(-1, ClickData.parse("[1,2]").number("p", -1));
        assertEquals("", click(Clicks.create()).text("title"));
    }

    @Test
    void votesAreStoredUnderASaltedHashPerPoll() throws Exception {
        try (Database db = new Database(DbConfig.memory())) {
            // The schema must exist before the store is used.
            Migrations.migrate(db);
            PollService service = new PollService(new PollStore(db), System::currentTimeMillis, new PollService.Events() {
                @Override public void started(Poll poll) { }
                @Override public void ended(PollResult result) { }
                @Override public void cancelled(Poll poll) { }
            }, Logger.getAnonymousLogger());
            service.init();
            NewPoll spec = new NewPoll("T", "", List.of("A", "B"), 60_000, 0, false, false, -1, "", null, 0, "t");
            Poll one = service.create(spec).join();
            Poll two = service.create(spec).join();
            UUID alex = UUID.randomUUID();
            assertEquals(VoteOutcome.VOTED, service.vote(one, alex, 1, false).join());
            assertTrue(service.hasVoted(one, alex));
            assertFalse(service.hasVoted(one, UUID.randomUUID()));
            // The same player in another poll counts as not having voted.
            assertFalse(service.hasVoted(two, alex));
            String voter = one.votes().keySet().iterator().next();
            // Only a 64-character lowercase hex hash is stored, not the player's id.
            assertTrue(voter.matches("[0-9a-f]{64}"), voter);
            assertEquals(VoteOutcome.VOTED, service.vote(two, alex, 0, false).join());
            // The poll id is part of the hash, so the same player gets a different key in each
            // poll.
            assertNotEquals(voter, two.votes().keySet().iterator().next());
            // Alex's option is found from his UUID, though the votes map is keyed by the hash.
            assertEquals(1, service.votedOption(one, alex));
        }
    }

    @Test
    void webhookPostsJsonAndReportsRefusals() throws Exception {
        assertTrue(WebhookSender.isValidUrl("https://discord.com/api/webhooks/123456/AbC-d_e"));
        // A non-numeric webhook id fails the pattern.
        assertFalse(WebhookSender.isValidUrl("https://discord.com/api/webhooks/abc/token"));
        // Another host does not match the default API base.
        assertFalse(WebhookSender.isValidUrl("https://example.com/api/webhooks/1/token"));
        // Port 0 picks a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> bodies = new CopyOnWriteArrayList<>();
        http.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(x.getRequestHeaders().getFirst("Content-Type") + " " + body);
            byte[] answer = "{\"message\": \"Invalid Form Body\"}".getBytes(StandardCharsets.UTF_8);
            // A body with "bad" gets a 400 with a JSON error; anything else gets 204, where -1
            // means no response body.
            x.sendResponseHeaders(body.contains("bad") ? 400 : 204, body.contains("bad") ? answer.length : -1);
            if (body.contains("bad")) x.getResponseBody().write(answer);
            x.close();
        });
        http.start();
        try {
            Logger log = Logger.getLogger("webhook-test");
            List<String> warned = warnings(log);
            WebhookSender sender = new WebhookSender(log);
            // send does not check isValidUrl, so a local address works here.
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/webhooks/1/t";
            JsonObject body = new JsonObject();
            body.addProperty("content", "héllo");
            assertTrue(sender.send(url, body));
            // The Content-Type header arrives, and the non-ASCII body survives as UTF-8.
            assertEquals("application/json {\"content\":\"héllo\"}", bodies.getFirst());
            body.addProperty("content", "bad");
            assertFalse(sender.send(url, body));
            // The warning carries the status and the start of the error body.
            assertTrue(warned.getLast().contains("HTTP 400") && warned.getLast().contains("Invalid Form Body"), warned.toString());
            http.stop(0);
            // The server is stopped, so the request fails with an IOException and send returns
            // false.
            assertFalse(sender.send(url, body));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void durationsParseAndFormat() {
        // 1d = 86,400,000 and 12h = 43,200,000, giving 129,600,000 ms.
        assertEquals(OptionalLong.of(129_600_000), Durations.parse("1d 12h"));
        // A bare number counts as minutes: 45 × 60,000 = 2,700,000.
        assertEquals(OptionalLong.of(2_700_000), Durations.parse("45"));
        // Empty, zero totals, unknown units, a unit with no number, and 600w are all rejected.
        for (String bad : List.of("", "0", "0m0s", "10x", "h", "600w")) assertTrue(Durations.parse(bad).isEmpty(), bad);
        // 90,061,000 ms is 1d 1h 1m 1s, and only the two largest units are shown.
        assertEquals("1d 1h", Durations.format(90_061_000));
        // 86,700,000 ms is 1d 0h 5m; with a zero hour, only "1d" is shown.
        assertEquals("1d", Durations.format(86_700_000));
        // 1,001 ms rounds up to 2s.
        assertEquals("2s", Durations.format(1_001));
        // Negative values format as 0s.
        assertEquals("0s", Durations.format(-5));
        Poll p = new Poll(1, "T", "", List.of("A", "B", "C"), null, 0, 0, 0, "", false, false, -1, "", null, 0, false);
        // A 4-4 tie makes both options winners.
        assertEquals(List.of(0, 1), new PollResult(p, new int[]{4, 4, 2}).winners());
        // With no votes, there is no winner.
        assertEquals(List.of(), new PollResult(p, new int[]{0, 0, 0}).winners());
    }

    @Test
    void bundledConfigLoadsWithoutWarningsAndBadValuesFallBack() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.load(new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        Logger log = Logger.getLogger("settings-test");
        List<String> warned = warnings(log);
        Settings s = Settings.load(config, log);
        // The bundled defaults must load without a single warning.
        assertEquals(List.of(), warned);
        assertEquals(List.of("polls", "poll"), s.aliases());
        assertEquals("sqlite", s.storage().type());

        // Each value below is invalid or edge-case, so Settings must fall back and warn.
        config.set("voting.show-results", "sometimes");
        config.set("creation.max-options", 12);
        config.set("creation.min-duration", "40d");
        config.set("storage.type", "mysql");
        config.set("polls.ok.title", "OK");
        config.set("polls.ok.options", List.of("A", "B"));
        config.set("polls.ok.duration", "1h");
        config.set("polls.ok.open-delay", "0");
        config.set("polls.one.title", "One option");
        config.set("polls.one.options", List.of("A", " "));
        config.set("polls.one.duration", "1h");
        s = Settings.load(config, log);
        assertEquals(Settings.ResultsVisibility.AFTER_VOTE, s.voting().results());
        // 12 options is above the allowed number, so the value falls back to 6.
        assertEquals(6, s.creation().maxOptions());
        // A min-duration of 40d (40 × 86,400,000 = 3,456,000,000 ms) raises the maximum to match.
        assertEquals(3_456_000_000L, s.creation().maxDurationMs());
        // mysql is taken as mariadb.
        assertEquals("mariadb", s.storage().type());
        // polls.one has only one non-blank option, so it is dropped; polls.ok stays.
        assertEquals(List.of("ok"), s.configPolls().stream().map(PollService.ConfigPoll::key).toList());
        assertEquals(0, s.configPolls().getFirst().template().openDelayMs());
        // One warning each for show-results, max-options, max-duration and polls.one.options.
        assertEquals(4, warned.stream().filter(w -> w.contains("show-results") || w.contains("max-options")
                || w.contains("max-duration") || w.contains("polls.one.options")).count(), warned.toString());
    }
}
