package me.fennoto.justpolls.gui;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

import org.jspecify.annotations.Nullable;

/**
 * Decoding and encoding of dialog button clicks.
 *
 * <p>The only context the server hands back to us is the binary tag <em>we</em> attached to the
 * {@code minecraft:custom_click} action — so that tag is the entire contract between a button and
 * the controller. The payloads are written as SNBT strings.
 */
public final class Clicks {

	/** One key per button family — the controller dispatches on it, the action on {@code a}. */
	public static final Key VOTE = Key.key("justpolls", "vote");
	public static final Key VIEW = Key.key("justpolls", "view");
	public static final Key ADMIN = Key.key("justpolls", "admin");
	/** The creation form. Carries no payload. */
	public static final Key CREATE = Key.key("justpolls", "create");

	private Clicks() {}

	/** A ballot's option button. */
	public static DialogAction vote(final long poll, final int option) {
		// The "L" suffix types p as an SNBT long, so poll ids outside int range survive. o stays
		// an int.
		return DialogAction.customClick(VOTE, tag("{p:" + poll + "L,o:" + option + "}"));
	}

	/** Open an existing ballot. */
	public static DialogAction view(final long poll) {
		return DialogAction.customClick(VIEW, tag("{p:" + poll + "L}"));
	}

	/** An admin action against one poll. */
	public static DialogAction admin(final String action, final long poll) {
		// The action is inserted between double quotes exactly as given, so it must not contain a
		// quote or a backslash.
		return DialogAction.customClick(ADMIN, tag("{a:\"" + action + "\",p:" + poll + "L}"));
	}

	/** An admin action against one poll that carries one extra long value. */
	public static DialogAction admin(final String action, final long poll, final String extraKey,
	                                 final long extraValue) {
		// extraKey is written as a bare SNBT key, and its value is always typed as a long.
		return DialogAction.customClick(ADMIN,
				tag("{a:\"" + action + "\",p:" + poll + "L," + extraKey + ":" + extraValue + "L}"));
	}

	/** A global admin action (no poll); {@code p} is sent as 0. */
	public static DialogAction admin(final String action) {
		// Every admin payload carries p, so the reader can always find it. 0 stands for "no poll".
		return DialogAction.customClick(ADMIN, tag("{a:\"" + action + "\",p:0L}"));
	}

	/** Opens the creation form. */
	public static DialogAction create() {
		// There is no payload at all; parse() maps the null holder to ClickData.empty().
		return DialogAction.customClick(CREATE, null);
	}

	/** Wraps an SNBT string as the click payload. */
	private static BinaryTagHolder tag(final String snbt) {
		return BinaryTagHolder.binaryTagHolder(snbt);
	}

	public static ClickData parse(@Nullable final BinaryTagHolder holder) {
		return holder == null ? ClickData.empty() : ClickData.parse(holder.string());
	}
}
