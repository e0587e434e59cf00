package me.fennoto.justpolls.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.util.Durations;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jspecify.annotations.Nullable;

/**
 * The poll-creation form's raw inputs, as typed, and the only place they are checked.
 *
 * <p>Two front doors feed this: the creation dialog and the quick one-line form
 * {@code 10m Title | A | B}. Both produce a {@link CreateForm}, and {@link #validate} turns it into
 * a {@link NewPoll} — or into a <em>specific</em> translated error.
 */
public record CreateForm(
		String title,
		String description,
		List<String> options,
		/** Preset value, or {@link #CUSTOM}. */
		String duration,
		/** Only meaningful when {@link #duration} is {@code custom}. */
		String customDuration,
		boolean discord,
		boolean autoOpen
) {
	public static final String CUSTOM = "custom";

	/** The outcome of validation: a poll, or one human-readable complaint. */
	public record Validation(@Nullable NewPoll poll, @Nullable Component error) {}

	/** A blank form pre-filled from configuration. */
	public static CreateForm empty(final Settings s) {
		return new CreateForm("", "", List.of(), s.creation().defaultPreset(),
				"", s.discord().defaultSend(), true);
	}

	/** Reads the dialog's submitted template fields. */
	public static CreateForm from(final ClickData tag, final int maxOptions) {
		final List<String> options = new ArrayList<>();
		// The dialog's field names are 1-based, "option1" to "option<maxOptions>", while the list
		// indices start at 0.
		for (int i = 1; i <= maxOptions; i++) options.add(tag.text("option" + i));
		return new CreateForm(
				tag.text("title"),
				tag.text("description"),
				options,
				tag.text("duration"),
				tag.text("custom_duration"),
				tag.bool("discord"),
				tag.bool("auto_open"));
	}

	/**
	 * The form's text for one option slot. Slots beyond the submitted {@link #options} fall back to
	 * {@code ""} rather than an exception.
	 */
	public String option(final int i) {
		return i < options.size() ? options.get(i) : "";
	}

	/**
	 * Turns the form into a poll, or into a precise complaint.
	 *
	 * @param creator the creator's name
	 */
	public Validation validate(final Settings s, final Messages m, final String creator) {
		// ------------------------------------------------------------- title
		final String t = title.strip();
		if (t.isEmpty()) return fail(m, "create.title-required");
		// All length limits apply to the stripped text, so surrounding whitespace never counts.
		if (t.length() > Settings.TITLE_MAX) return fail(m, "create.title-too-long",
				Messages.text("max", Integer.toString(Settings.TITLE_MAX)));

		// ------------------------------------------------------------- description
		final String d = description.strip();
		if (d.length() > Settings.DESCRIPTION_MAX) return fail(m, "create.description-too-long",
				Messages.text("max", Integer.toString(Settings.DESCRIPTION_MAX)));

		// ------------------------------------------------------------- options
		// Blank slots are the norm — the dialog always submits its fixed field count.
		final List<String> cleaned = new ArrayList<>();
		final HashSet<String> seen = new HashSet<>();
		for (final String o : options) {
			final String option = o.strip();
			if (option.isEmpty()) continue;
			if (option.length() > Settings.OPTION_MAX)
				return fail(m, "create.option-too-long", Messages.text("max", Integer.toString(Settings.OPTION_MAX)));
			// Duplicates are compared without case, so "Yes" and "yes" clash. Locale.ROOT keeps
			// the comparison from depending on the server's default locale, for example the
			// Turkish dotted and dotless i.
			if (!seen.add(option.toLowerCase(Locale.ROOT)))
				return fail(m, "create.options-duplicate");
			cleaned.add(option);
		}
		// The count is taken after blanks are dropped, so two filled slots are enough whatever the
		// dialog's slot count.
		if (cleaned.size() < 2) return fail(m, "create.options-needed");

		// ------------------------------------------------------------- duration
		final OptionalLong ms = Durations.parse(
				duration.equals(CUSTOM) ? customDuration : duration);
		if (ms.isEmpty()) return fail(m, "create.duration-invalid");

		final var c = s.creation();
		if (ms.getAsLong() < c.minDurationMs())
			return fail(m, "create.duration-short", Messages.text("min", Durations.format(c.minDurationMs())));
		if (ms.getAsLong() > c.maxDurationMs())
			return fail(m, "create.duration-long", Messages.text("max", Durations.format(c.maxDurationMs())));

		return new Validation(new NewPoll(t, d, cleaned, ms.getAsLong(), 0,
				discord && s.discord().enabled(),
				autoOpen,
				-1, "", null, 0, creator), null);
	}

	private static Validation fail(final Messages m, final String key, final TagResolver... placeholders) {
		return new Validation(null, m.get(key, placeholders));
	}

	/**
	 * Parses the quick line {@code <duration> <title> | <option> | <option> ...}.
	 *
	 * @return {@code null} when fewer than three segments are given or the head has no title
	 */
	public static @Nullable CreateForm parseQuick(final String text, final Settings s) {
		// The separators swallow the whitespace around them. For example, "10m Vote | A | B" gives
		// ["10m Vote", "A", "B"]. Trailing empty segments are dropped by split.
		final String[] parts = text.strip().split("\\s*\\|\\s*");
		if (parts.length < 3) return null;

		// The head starts with the duration and ends with the title: "10m Server vote".
		final String head = parts[0].strip();
		final int space = head.indexOf(' ');
		// The head is already stripped, so when a space is found, a non-blank title always follows
		// it.
		if (space < 0) return null;

		final String duration = head.substring(0, space);
		final String title = head.substring(space + 1).strip();

		// Blank options such as the one in "A || B" are kept here; validate skips them together
		// with the empty dialog slots.
		final List<String> options = new ArrayList<>(List.of(parts).subList(1, parts.length));
		// The duration is whatever the user typed — it goes through the same parser as the dialog.
		return new CreateForm(title, "", options, CUSTOM, duration,
				s.discord().defaultSend(), true);
	}
}
