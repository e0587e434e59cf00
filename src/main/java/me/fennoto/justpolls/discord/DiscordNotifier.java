package me.fennoto.justpolls.discord;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import me.fennoto.justpolls.Context;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;

/** Glue between the poll lifecycle and the {@link WebhookSender}. */
public final class DiscordNotifier {

	private final Context ctx;
	private final WebhookSender sender;

	public DiscordNotifier(final Context ctx) {
		this.ctx = ctx;
		this.sender = new WebhookSender(ctx.log);
	}

	public boolean enabled() {
		return ctx.settings().discord().enabled();
	}

	/** The message builder bound to the <em>server's</em> locale — embeds speak one language to everyone. */
	private WebhookMessages messages() {
		// A new builder per message picks up reloaded settings. The locale is written like "en_US"
		// in config, and forLanguageTag needs "en-US".
		return new WebhookMessages(
				ctx.settings().discord(),
				ctx.messages()::format,
				Locale.forLanguageTag(ctx.settings().locale().replace('_', '-')));
	}

	/** Posts the results of a closed poll. The future completes with whether Discord accepted it. */
	public CompletableFuture<Boolean> sendResults(final PollResult result) {
		return post(() -> messages().results(result));
	}

	/** Posts a test message and reports the outcome. */
	public CompletableFuture<Boolean> test() {
		return post(() -> messages().test());
	}

	/**
	 * Announces a poll that just started. Only when the creator asked for Discord on it <em>and</em>
	 * the config allows starts to be announced.
	 */
	public void announceStart(final Poll poll) {
		// The returned future is not awaited, so the start announcement never blocks the caller.
		if (!enabled() || !poll.discord || !ctx.settings().discord().announceStart()) return;
		post(() -> messages().started(poll));
	}

	/**
	 * Builds the body <em>and</em> sends it off the main thread. A failure while building or
	 * sending is logged and completes the future with {@code false}.
	 */
	private CompletableFuture<Boolean> post(final Supplier<JsonObject> payload) {
		final CompletableFuture<Boolean> done = new CompletableFuture<>();
		// The URL is read when the post is requested, not when the async task runs, so a reload in
		// between does not redirect a message already on its way.
		final String url = ctx.settings().discord().url();
		ctx.scheduler.runAsync(() -> {
			try {
				// The payload is built here on the async thread, so a failure while building lands
				// in the same catch as a failed send.
				done.complete(sender.send(url, payload.get()));
			} catch (final RuntimeException e) {
				ctx.log.log(Level.WARNING, "Cannot build or send the Discord message", e);
				done.complete(false);
			}
		});
		return done;
	}
}
