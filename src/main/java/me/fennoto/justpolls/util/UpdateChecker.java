package me.fennoto.justpolls.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/**
 * Asks the project's forge for the latest release. The address can be pointed elsewhere with
 * {@code -Djustpolls.update-url=...}. Blocking: run it off the main thread.
 */
public final class UpdateChecker {

    private final String current;
    private final Logger log;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private volatile @Nullable String newer;
    private volatile @Nullable String url;

    public UpdateChecker(String current, Logger log) {
        this.current = current;
        this.log = log;
    }

    public void check() {
        try {
            String address = System.getProperty("justpolls.update-url",
                    "https://code.example/api/v1/repos/justpolls/releases/latest");
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(address))
                    .timeout(Duration.ofSeconds(10)).header("Accept", "application/json").build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
            JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
            String tag = release.get("tag_name").getAsString();
            if (compare(tag, current) <= 0) {
                newer = null;
                url = null;
                return;
            }
            // Logged once per newly found version, not on every 12-hour check.
            if (!tag.equals(newer)) log.info("A newer JustPolls is available: " + tag + " (running " + current + ")");
            url = release.has("html_url") ? release.get("html_url").getAsString() : null;
            newer = tag;
        } catch (Exception e) {
            // Servers without network access are common; this must not alarm anyone.
            log.log(Level.FINE, "Update check failed", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    public @Nullable String newerVersion() {
        return newer;
    }

    public @Nullable String url() {
        return url;
    }

    /** Compares dotted version numbers; a leading "v" and a suffix such as "-SNAPSHOT" are ignored. */
    static int compare(String a, String b) {
        String[] x = numbers(a);
        String[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static String[] numbers(String version) {
        return version.strip().replaceFirst("^[vV]", "").replaceFirst("[-+].*$", "").split("\\.");
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
