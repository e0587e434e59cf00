package me.fennoto.justpolls.discord;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Posts webhook bodies to Discord. Blocking: {@link DiscordNotifier} calls it off the main thread.
 *
 * <p>The API base can be pointed elsewhere with {@code -Djustpolls.discord-api=...}, so a test
 * server on this machine can stand in for Discord.
 */
public final class WebhookSender {

	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	private final Logger log;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	public WebhookSender(final Logger log) {
		this.log = log;
	}

	/** Whether {@code url} is a webhook URL of the API base: {@code <base>/webhooks/<numeric id>/<token>}. */
	public static boolean isValidUrl(final String url) {
		final String api = System.getProperty("justpolls.discord-api", "https://discord.com/api");
		return Pattern.matches(Pattern.quote(api) + "/webhooks/\\d+/[\\w-]+", url);
	}

	/** @return whether Discord accepted the message (any 2xx answer) */
	public boolean send(final String url, final JsonObject body) {
		final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		try {
			final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 == 2) return true;
			// The start of Discord's answer names the problem, e.g. an unknown webhook or a bad embed.
			log.warning("Discord refused the webhook message: HTTP " + response.statusCode() + " "
					+ WebhookMessages.cut(response.body(), 200));
		} catch (final IOException e) {
			log.warning("Cannot reach Discord: " + e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}
}
