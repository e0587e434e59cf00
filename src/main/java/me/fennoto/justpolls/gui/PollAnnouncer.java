package me.fennoto.justpolls.gui;

import java.util.ArrayList;
import java.util.List;

import me.fennoto.justpolls.Context;
import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.service.PollService;
import me.fennoto.justpolls.util.Durations;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Poll broadcast: chat + sound + Discord when it starts and when it ends.
 * Implements {@link PollService.Events}, so it is a passive hook called
 * by the service when a poll starts, ends or is cancelled.
 */
public final class PollAnnouncer implements PollService.Events {

    private final Context ctx;

    public PollAnnouncer(final Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void started(final Poll poll) {
        // Auto-open tracking and the Discord start notice still run when chat announcements are
        // off.
        ctx.autoOpener.pollStarted(poll);
        ctx.discord.announceStart(poll);
        if (!ctx.settings().announce().chat()) return;

        // The time is the full length, endAt minus startAt. A poll running from 0 to 600 000 ms is
        // announced as 600 000 ms long.
        final Messages m = ctx.messages();
        // The message lines and the sound are built once and shared by all recipients.
        final List<Component> lines = m.list("announce.started",
                Messages.text("title", poll.title),
                Messages.text("time", Durations.format(poll.endAt() - poll.startAt())),
                Messages.arg("id", Long.toString(poll.id)),
                Messages.arg("label", ctx.plugin.commandLabel()));
        // Null when no sound is configured or the key is invalid.
        final Sound sound = sound();

        // Players are listed on the global scheduler. Each player's permission check and messages
        // then run on that player's own scheduler.
        ctx.scheduler.runGlobal(() -> {
            for (final Player p : Bukkit.getOnlinePlayers()) {
                // Only players who may vote in the poll get the announcement.
                ctx.scheduler.runForEntity(p, () -> {
                    if (!ctx.controller.canVote(p, poll)) return;
                    lines.forEach(p::sendMessage);
                    if (sound != null) p.playSound(sound);
                }, null);
            }
        });
    }

    @Override
    public void ended(final PollResult r) {
        final Poll poll = r.poll();
        // Auto-open tracking is dropped before anything is announced.
        ctx.autoOpener.forgetPoll(poll.id);
        if (ctx.settings().announce().chat()) {
            final List<Component> lines = chatSummary(r);
            ctx.scheduler.runGlobal(() -> {
                for (final Player p : Bukkit.getOnlinePlayers()) {
                    ctx.scheduler.runForEntity(p, () -> {
                        // The summary goes to those who could vote, plus admins.
                        if (ctx.controller.canVote(p, poll) || p.hasPermission("justpolls.admin")) {
                            lines.forEach(p::sendMessage);
                        }
                    }, null);
                }
            });
        }
        // Discord results only for polls marked for Discord, and only when Discord is enabled.
        if (poll.discord && ctx.discord.enabled()) deliverResults(r);
    }

    /**
     * Sends the results to Discord; the poll is marked as sent
     * only after a successful delivery.
     */
    public void deliverResults(final PollResult r) {
        ctx.discord.sendResults(r).thenAccept(ok -> {
            if (ok) {
                ctx.polls.markWebhookSent(r.poll());
                ctx.log.info("Results of poll #" + r.poll().id + " sent to Discord");
            } else {
                ctx.log.warning("Could not send the results of poll #" + r.poll().id
                        + " to Discord; they stay queued (retry: /justpolls webhook " + r.poll().id + ")");
            }
        });
    }

    @Override
    public void cancelled(final Poll poll) {
        // A cancelled poll is only removed from auto-open tracking, with no announcement.
        ctx.autoOpener.forgetPoll(poll.id);
    }

    /** The chat summary contains the winner (or tie) and a line per option. */
    private List<Component> chatSummary(final PollResult r) {
        final Messages m = ctx.messages();
        final List<Component> out = new ArrayList<>(m.list("announce.ended", Messages.text("title", r.poll().title)));
        // Winners are option indexes, and percent and count are taken from the first one. For
        // example, counts [4, 4, 2] give winners [0, 1] and a tie line with count 4 and no
        // percent.
        final List<Integer> winners = r.winners();

        final String percent = winners.isEmpty() ? "0"
                : ResultView.percent(r.percent(winners.getFirst()));
        final String count = winners.isEmpty() ? "0" : Integer.toString(r.counts()[winners.getFirst()]);
        if (winners.isEmpty()) {
            out.add(m.get("announce.ended-nobody"));
        } else if (winners.size() == 1) {
            out.add(m.get("announce.ended-winner",
                    Messages.text("winner", r.poll().options.get(winners.getFirst())),
                    Messages.text("percent", percent),
                    Messages.text("count", count)));
        } else {
            out.add(m.get("announce.ended-tie",
                    Messages.text("winners", String.join(", ", winners.stream()
                            .map(r.poll().options::get).toList())),
                    Messages.text("count", count)));
        }
        // One line per option index, including options with no votes.
        for (int i = 0; i < r.counts().length; i++) {
            out.add(m.get("announce.ended-line",
                    Messages.text("option", r.poll().options.get(i)),
                    Messages.text("percent", ResultView.percent(r.percent(i))),
                    Messages.text("count", Integer.toString(r.counts()[i]))));
        }
        out.add(m.get("announce.ended-end"));
        return out;
    }

    /**
     * The sound of the start announcement.
     * Empty {@code announce.sound} disables it completely.
     */
    private @Nullable Sound sound() {
        final String key = ctx.settings().announce().sound();
        if (key.isEmpty()) return null;
        try {
            // Plays on the MASTER source at volume 1 and pitch 1.
            return Sound.sound(Key.key(key), Sound.Source.MASTER, 1f, 1f);
        } catch (final InvalidKeyException e) {
            return null; // Invalid key in the config - announce without a sound
        }
    }
}
