package me.fennoto.justpolls.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.util.Durations;

/**
 * The Discord webhook payloads JustPolls sends: a results embed when a poll closes, a small
 * "poll started" embed when it begins, and a test message. Everything is built with
 * {@code JsonObject}s directly.
 *
 * <p>The wording is resolved through a {@link Texts} function: a Discord embed is sent once, not
 * per player, so it speaks one language.
 */
public final class WebhookMessages {

	// Discord's limits for embeds.
	private static final int TITLE = 256;
	private static final int FIELD_NAME = 256;
	private static final int FIELD_VALUE = 1024;
	private static final int DESCRIPTION = 4096;
	private static final int FOOTER = 2048;

	/** Resolves a message key with name/value placeholder pairs to text. */
	@FunctionalInterface
	public interface Texts {
		String get(String key, String... args);
	}

	private final Settings.Discord cfg;
	private final Texts texts;
	private final NumberFormat percent;

	public WebhookMessages(final Settings.Discord cfg, final Texts texts, final Locale locale) {
		this.cfg = cfg;
		this.texts = texts;
		// One fixed decimal in the server's locale. For example, 33.333 prints as "33.3" in
		// English and "33,3" where a comma is the decimal mark.
		this.percent = NumberFormat.getNumberInstance(locale);
		this.percent.setMinimumFractionDigits(1);
		this.percent.setMaximumFractionDigits(1);
	}

	/** The full results embed of a closed poll. */
	public JsonObject results(final PollResult r) {
		final Poll p = r.poll();
		final JsonObject embed = new JsonObject();
		embed.addProperty("title", cut("📊 " + p.title, TITLE));
		embed.addProperty("description", cut(quote(p.description), DESCRIPTION));
		embed.addProperty("color", cfg.color());

		// One full-width field per option: the bar and the numbers on one line.
		final JsonArray fields = new JsonArray();
		final List<Integer> winners = r.winners();
		for (int i = 0; i < p.options.size(); i++) {
			// Every index in winners gets the trophy, so a tie marks several options.
			final String name = (winners.contains(i) ? "🏆 " : "▫️ ") + p.options.get(i);
			final String value = "`" + bar(r.percent(i)) + "` **" + percent.format(r.percent(i))
					+ " %** · " + votes(r.counts()[i]);
			fields.add(field(cut(name, FIELD_NAME), cut(value, FIELD_VALUE), false));
		}

		// The summary is three in a row instead of a full-width "key: value" line — denser.
		fields.add(field(texts.get("webhook.total"), votes(r.total()), true));
		fields.add(field(texts.get("webhook.winner"), winnerText(r), true));
		// The span shown is the scheduled one, from start to end, in milliseconds.
		fields.add(field(texts.get("webhook.duration"), Durations.format(p.endAt() - p.startAt()), true));
		embed.add("fields", fields);

		embed.add("footer", footer(p));
		embed.addProperty("timestamp", Instant.ofEpochMilli(p.endAt()).toString());
		return message(embed, true);
	}

	/** A short embed announcing a poll that just started. */
	public JsonObject started(final Poll p) {
		final JsonObject embed = new JsonObject();
		embed.addProperty("title", cut("🗳️ " + texts.get("webhook.started", "title", p.title), TITLE));
		embed.addProperty("description", cut(quote(p.description), DESCRIPTION));
		embed.addProperty("color", cfg.color());

		final StringBuilder options = new StringBuilder();
		for (final String option : p.options) options.append("▫️ ").append(option).append('\n');
		final JsonArray fields = new JsonArray();
		fields.add(field(texts.get("webhook.options"), cut(options.toString().strip(), FIELD_VALUE), false));
		// Absolute AND relative, side by side — the recipient's Discord localizes both.
		final long end = p.endAt() / 1000;
		fields.add(field(texts.get("webhook.ends"), "<t:" + end + ":R> (<t:" + end + ":f>)", false));
		embed.add("fields", fields);
		embed.add("footer", footer(p));
		embed.addProperty("timestamp", Instant.ofEpochMilli(p.startAt()).toString());
		return message(embed, false);
	}

	/** A short embed used as a test message. */
	public JsonObject test() {
		final JsonObject embed = new JsonObject();
		embed.addProperty("title", "✅ JustPolls");
		embed.addProperty("description", texts.get("webhook.test"));
		embed.addProperty("color", cfg.color());
		return message(embed, false);
	}

	/** Wraps one embed into the webhook body, filling in the username/avatar overrides. */
	private JsonObject message(final JsonObject embed, final boolean mention) {
		final JsonObject body = new JsonObject();
		// 80 is the limit Discord enforces on the username override.
		if (!cfg.username().isEmpty()) body.addProperty("username", cut(cfg.username(), 80));
		if (!cfg.avatarUrl().isEmpty()) body.addProperty("avatar_url", cfg.avatarUrl());
		// Never let any mention in the text through, however the webhook's stored settings look.
		final JsonObject allowed = new JsonObject();
		// The parse list stays empty, so no @everyone, user or role text in the embed is turned
		// into a ping. Only the role listed under "roles" below can notify anyone.
		final JsonArray parse = new JsonArray();
		// Only the results message passes mention = true, and only when a role id is configured.
		if (mention && !cfg.roleId().isEmpty()) {
			body.addProperty("content", "<@&" + cfg.roleId() + ">");
			final JsonArray roles = new JsonArray();
			roles.add(cfg.roleId());
			allowed.add("roles", roles);
		}
		allowed.add("parse", parse);
		body.add("allowed_mentions", allowed);

		final JsonArray embeds = new JsonArray();
		embeds.add(embed);
		body.add("embeds", embeds);
		return body;
	}

	private JsonObject footer(final Poll p) {
		final String text = "JustPolls · " + texts.get("webhook.poll-id", "id", Long.toString(p.id))
				+ (cfg.serverName().isEmpty() ? "" : " · " + cfg.serverName());
		final JsonObject footer = new JsonObject();
		footer.addProperty("text", cut(text, FOOTER));
		return footer;
	}

	private String winnerText(final PollResult r) {
		final List<Integer> winners = r.winners();
		if (winners.isEmpty()) return texts.get("webhook.no-votes");
		final List<String> names = new ArrayList<>();
		for (final int w : winners) names.add(r.poll().options.get(w));

		final String joined = String.join(", ", names);
		return cut(winners.size() > 1 ? texts.get("webhook.tie", "options", joined) : "**" + joined + "**", FIELD_VALUE);
	}

	/** {@code ████████░░░░░░░░} — filled and empty blocks scaled to the configured width. */
	String bar(final double percent) {
		// For example, 37.5 % at width 16 gives round(6.0) = 6 filled blocks and 10 empty ones.
		// The clamp keeps the total at exactly barWidth, even for a value below 0 or above 100.
		int filled = (int) Math.round(percent / 100 * cfg.barWidth());
		filled = Math.max(0, Math.min(cfg.barWidth(), filled));
		return "█".repeat(filled) + "░".repeat(cfg.barWidth() - filled);
	}

	private String votes(final int n) {
		// 1 uses "one", 2 to 4 use "few", and everything else, including 0, uses "many".
		final String key = n == 1
				? "webhook.votes-one"
				: n >= 2 && n <= 4 ? "webhook.votes-few" : "webhook.votes-many";
		return texts.get(key, "n", Integer.toString(n));
	}

	private static String quote(final String text) {
		// A blank description yields "", which field-style callers turn into nothing visible.
		if (text.isBlank()) return "";
		// A markdown quote keeps a multi-line description from turning into a wall of embed text.
		return text.strip().lines().map(l -> "> " + l).reduce((a, b) -> a + "\n" + b).orElse("");
	}

	private static JsonObject field(final String name, final String value, final boolean inline) {
		final JsonObject f = new JsonObject();
		// Blank is replaced by a zero-width space, which Discord accepts as non-empty.
		f.addProperty("name", name.isBlank() ? "\u200b" : name); // Discord rejects empty names/values
		f.addProperty("value", value.isBlank() ? "\u200b" : value);
		f.addProperty("inline", inline);
		return f;
	}

	/** Shortens an over-limit string instead of letting Discord reject the whole message. */
	static String cut(final String s, final int max) {
		// The result is never longer than max. For example, cut("abcdefg", 5) gives "abcd…". This
		// needs max ≥ 1.
		if (s.length() <= max) return s;
		return s.substring(0, max - 1) + "…";
	}
}
