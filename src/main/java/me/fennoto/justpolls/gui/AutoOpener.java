package me.fennoto.justpolls.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justpolls.Context;
import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.model.Poll;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Pops a running poll's ballot in front of players who have not voted yet.
 *
 * <p>A per-(player, poll) deadline map plus one periodic tick gives a per-player, cancellable
 * auto-open without a scheduled task per player.
 *
 * <h3>Threading</h3>
 * {@link #tick()} only collects what is due; the ballots themselves are opened through
 * {@code runForEntity} on each player's own scheduler.
 */
public final class AutoOpener {

	/** The per-player kill switch — a PDC flag, so it survives restarts and travels with the player. */
	private static final NamespacedKey OPTED_OUT = new NamespacedKey("justpolls", "auto_open_off");

	private final Context ctx;

	/** One watch per (player, poll). A concurrent map: polls come and go from any thread. */
	private record Key(UUID player, long poll) {}

	private static final class State {
		/** When the ballot should cover the player — or "never again" = {@code Long.MAX_VALUE}. */
		long dueAt;
		/** How often we already opened the board on this player's screen. */
		int opens;

		State(final long dueAt) {
			this.dueAt = dueAt;
		}
	}

	private final Map<Key, State> states = new ConcurrentHashMap<>();

	public AutoOpener(final Context ctx) {
		this.ctx = ctx;
	}

	public static boolean isOptedOut(final Player player) {
		// Only the presence of the key matters; the stored byte value is never read.
		return player.getPersistentDataContainer().has(OPTED_OUT, PersistentDataType.BYTE);
	}

	public static void setOptedOut(final Player player, final boolean optedOut) {
		if (optedOut) player.getPersistentDataContainer().set(OPTED_OUT, PersistentDataType.BYTE, (byte) 1);
		else player.getPersistentDataContainer().remove(OPTED_OUT);
	}

	/** A poll went live — every online player is watched, each with their own deadline. */
	public void pollStarted(final Poll poll) {
		final Settings.AutoOpen cfg = ctx.settings().autoOpen();
		if (!cfg.enabled() || !poll.autoOpen) return;

		// A negative per-poll delay means use the configured default. A delay of 0 makes the watch
		// due on the next tick.
		final long delay = poll.openDelayMs >= 0 ? poll.openDelayMs : cfg.onStartDelayMs();
		final long due = System.currentTimeMillis() + delay;
		for (final Player p : Bukkit.getOnlinePlayers())
			states.putIfAbsent(new Key(p.getUniqueId(), poll.id), new State(due));
	}

	/** A player joined — watch every active poll they have not answered yet. */
	public void playerJoined(final Player player) {
		final Settings.AutoOpen cfg = ctx.settings().autoOpen();
		// A join delay ≤ 0 turns off join watches completely, but poll-start watches still work.
		if (!cfg.enabled() || cfg.onJoinDelayMs() <= 0) return;

		final long due = System.currentTimeMillis() + cfg.onJoinDelayMs();
		for (final Poll poll : ctx.polls.activePolls())
			if (poll.autoOpen && !ctx.polls.hasVoted(poll, player.getUniqueId()))
				states.putIfAbsent(new Key(player.getUniqueId(), poll.id), new State(due));
	}

	/** Drops every watch of a player. */
	public void forgetPlayer(final UUID player) {
		states.keySet().removeIf(k -> k.player.equals(player));
	}

	/** Drops every watch of a poll. */
	public void forgetPoll(final long poll) {
		states.keySet().removeIf(k -> k.poll == poll);
	}

	/** The player voted, closed, or refused: the watch is spent. */
	public void forget(final UUID player, final long poll) {
		states.remove(new Key(player, poll));
	}

	/** Collects the due watches and opens their ballots on each player's own scheduler. */
	public void tick() {
		if (states.isEmpty()) return;

		final Settings.AutoOpen cfg = ctx.settings().autoOpen();
		final long now = System.currentTimeMillis();
		final Map<UUID, List<Long>> due = new HashMap<>();

		// Expired watches are removed while the map is being iterated. Due ballots are only
		// collected here, into a local map, and opened after the loop.
		states.entrySet().removeIf(e -> {
			final Key k = e.getKey();
			// The player is gone, or the poll is no longer open: the watch is useless.
			final Poll poll = ctx.polls.openPoll(k.poll).orElse(null);
			// The watch is dropped once the poll is no longer open or the player is offline. It is
			// not kept for a later rejoin; playerJoined creates a new one.
			if (poll == null || Bukkit.getPlayer(k.player) == null) return true;

			final State s = e.getValue();
			// A poll that is open but not active keeps its watch, and its open count is not
			// touched.
			if (!poll.isActive() || s.dueAt > now) return false;

			due.computeIfAbsent(k.player, u -> new ArrayList<>()).add(k.poll);
			s.opens++;
			// Re-ask later if reminders are on and the open limit is not reached; otherwise never again.
			s.dueAt = cfg.reminderMs() > 0 && s.opens < cfg.maxOpens()
					? now + cfg.reminderMs() : Long.MAX_VALUE;
			return false;
		});

		due.forEach((uuid, polls) -> {
			final Player p = Bukkit.getPlayer(uuid);
			// Watches are grouped per player, so each player gets one task carrying all of their
			// due polls.
			if (p != null) ctx.scheduler.runForEntity(p, () -> ctx.controller.autoOpen(p, polls), null);
		});
	}
}
