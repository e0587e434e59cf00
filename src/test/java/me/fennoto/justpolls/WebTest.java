/*
 * Points the plugin's Discord and update-check requests at an HttpServer on the loopback address,
 * which is started before each test and found through the justpolls.discord-api and
 * justpolls.update-url system properties. The webhook handler records each request body in posted
 * and answers with the current status. The release handler serves latest as tag_name. Tests change
 * status and latest between steps to drive the success, failure and retry paths, and the
 * properties are cleared after each test so later tests don't inherit them.
 */
package me.fennoto.justpolls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.util.UpdateChecker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Discord webhook and the update check, against an HTTP server on this machine. */
class WebTest {
    @TempDir
    Path dir;
    HttpServer http;
    String base;
    /**
     * The handler thread writes this list while the test thread reads it, hence a concurrent list.
     */
    final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * Read on the handler thread for each request. 204 accepts a post with no body, and tests set
     * 500 to make posts fail.
     */
    volatile int status = 204;
    volatile String latest = "v9.0.0";

    @BeforeEach
    void serve() throws Exception {
        // Port 0 takes a free port, and base is then built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/webhooks/1/abc", x -> {
            posted.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            x.sendResponseHeaders(status, -1);
            x.close();
        });
        http.createContext("/releases/latest", x -> {
            byte[] body = ("{\"tag_name\":\"" + latest + "\",\"html_url\":\"http://localhost/r\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Set before any TestServer starts, so that the plugin's requests reach this server.
        System.setProperty("justpolls.discord-api", base + "/api");
        System.setProperty("justpolls.update-url", base + "/releases/latest");
    }

    @AfterEach
    void shut() {
        http.stop(0);
        System.clearProperty("justpolls.discord-api");
        System.clearProperty("justpolls.update-url");
    }

    private TestServer discord() throws Exception {
        // A 1s minimum lets quick 1s polls end and post their results while the test is running.
        return TestServer.start(dir, "creation.min-duration", "1s", "discord.enabled", true,
                "discord.webhook-url", base + "/api/webhooks/1/abc");
    }

    private List<Long> pending(TestServer s) {
        // Blocks on the store's future and keeps only the ids of polls whose results are still
        // waiting to be posted.
        return s.ctx().polls.pendingWebhooks().join().stream().map(r -> r.poll().id).toList();
    }

    /** The store write follows the log line asynchronously, so the pending list is given a moment to settle. */
    private void assertPending(TestServer s, List<Long> expected) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 s), before the final assert.
        for (int i = 0; i < 100 && !pending(s).equals(expected); i++) Thread.sleep(50);
        assertEquals(expected, pending(s));
    }

    @Test
    void resultsArePostedOrStayPendingUntilRetried() throws Exception {
        try (TestServer s = discord()) {
            s.run("justpolls webhook-test").await("Test message sent to Discord.");
            s.run("justpolls quick 1s Fruit | Apple | Pear").await("Results of poll #1 sent to Discord");
            assertTrue(posted.getLast().contains("\"title\":\"📊 Fruit\""), posted.getLast());
            assertPending(s, List.of());
            // Every post after this point gets a 500.
            status = 500;
            s.run("justpolls quick 1s Colour | Red | Blue").await("Could not send the results of poll #2");
            s.run("justpolls webhook 2").await("Sending poll #2 to Discord failed.");
            // Poll #2 stays pending after both the automatic attempt and the manual one.
            assertPending(s, List.of(2L));
        }
        status = 204;
        // A restart on the same folder, with posts succeeding again, sends the pending results of
        // #2 without any command.
        try (TestServer s = new TestServer(dir)) {
            s.await("Results of poll #2 sent to Discord");
            assertPending(s, List.of());
        }
    }

    @Test
    void badWebhookUrlSwitchesDiscordOff() throws Exception {
        // With this URL outside the webhook path, the plugin turns Discord off and the handler
        // receives no request.
        try (TestServer s = TestServer.start(dir, "discord.enabled", true, "discord.webhook-url", base + "/elsewhere")) {
            s.run("justpolls webhook-test").await("Discord is off.");
            assertTrue(posted.isEmpty());
        }
    }

    @Test
    void newerReleaseIsToldToAdminsOnJoin() throws Exception {
        try (TestServer s = TestServer.start(dir, "update-check", true)) {
            s.await("A newer JustPolls is available: v9.0.0");
            s.run("join Alex", "join Steve op").await("[to Steve]", "JustPolls v9.0.0 is available");
            // Alex is not op and is told nothing.
            s.absent("[to Alex]");
        }
        // The checker is now used directly against the same server. 0.9.1 is older than 1.0.0, so
        // no newer version is reported.
        latest = "0.9.1";
        UpdateChecker older = new UpdateChecker("1.0.0", Logger.getAnonymousLogger());
        older.check();
        assertNull(older.newerVersion());
        // A v prefix and a -SNAPSHOT suffix still count as newer than 1.0.0, and the tag is
        // reported exactly as served.
        latest = "v1.0.1-SNAPSHOT";
        older.check();
        assertEquals("v1.0.1-SNAPSHOT", older.newerVersion());
    }
}
