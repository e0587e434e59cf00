/*
 * Turns dialog button clicks into poll service calls and answers players with messages and
 * dialogs. handle dispatches on the click key, and admin further switches on the "a" text field of
 * the payload. Lookups that return futures hop back through onPlayer or show, so anything touching
 * a player runs on that player's entity scheduler; failures are logged and reported as
 * error.generic. canVote, isAdmin and deny gate voting, creation and admin actions, while
 * resultsAllowed combines poll status, admin permission and the configured visibility. Command
 * senders reach create, end, cancel, delete, extend, openForAll and webhook directly, and the
 * future-returning ones let callers chain a dialog refresh.
 */
package me.fennoto.justpolls.gui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.action.DialogAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.fennoto.justpolls.Context;
import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.model.PollStatus;
import me.fennoto.justpolls.model.VoteOutcome;
import me.fennoto.justpolls.util.Durations;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The glue between clicks in the dialog GUI and the poll service: reads the
 * payload that every button carries, enforces permissions and runs
 * the polling logic. Also offers the poll actions to command senders.
 */
public final class DialogController {

    /**
     * Shared context through which services, the scheduler, messages, settings and the log are
     * reached; nothing else is stored here.
     */
    private final Context ctx;

    public DialogController(final Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Both are fetched from ctx on each call rather than kept in fields.
     */
    private Messages m() { return ctx.messages(); }
    private Settings s() { return ctx.settings(); }

    // ------------------------------------------------------------------ perms

    /** Whether this player may vote in the poll at all. */
    public boolean canVote(final Player p, final Poll poll) {
        // An empty poll permission means the base vote permission is enough; otherwise both are
        // required, so a poll with permission "x" needs justpolls.vote and x.
        return p.hasPermission("justpolls.vote")
                && (poll.permission.isEmpty() || p.hasPermission(poll.permission));
    }

    private static boolean isAdmin(final CommandSender sender) {
        return sender.hasPermission("justpolls.admin");
    }

    /** Answers "no permission" when {@code allowed} is {@code false}; returns the inverted value for chaining. */
    private boolean deny(final Player p, final boolean allowed) {
        if (!allowed) p.sendMessage(m().get("error.no-permission"));
        return !allowed;
    }

    // ----------------------------------------------------------- Helpers

    /** Shows the dialog on the player's entity scheduler. */
    private void show(final Player p, final Dialog dialog) {
        ctx.scheduler.runForEntity(p, () -> p.showDialog(dialog), null);
    }

    /** A small wrapper for the callbacks of async results: runs the task on the player's entity scheduler. */
    private void onPlayer(final Player p, final Runnable task) {
        ctx.scheduler.runForEntity(p, task, null);
    }

    /**
     * Future callbacks may complete away from the player's thread, so the log entry is written
     * directly but the chat message is routed through onPlayer.
     */
    private void fail(final Player p, final Throwable t, final String what) {
        ctx.log.log(Level.WARNING, what, t);
        onPlayer(p, () -> p.sendMessage(m().get("error.generic")));
    }

    /** Logs a failed change and tells the sender; the returned future then completes normally. */
    private Void failed(final CommandSender who, final Throwable t, final String what) {
        // Meant for exceptionally: returning null lets the Void chain complete normally, so later
        // thenRun steps such as a dialog refresh still run; unlike fail, the message is sent
        // directly.
        ctx.log.log(Level.WARNING, what, t);
        who.sendMessage(m().get("error.generic"));
        return null;
    }

    // ---------------------------------------------------------- Openers

    /** Shows the active polls the player may vote in; a single poll skips the list. */
    public void openDefault(final Player p) {
        // Only active polls this player may vote in are counted, so a player lacking a poll's
        // permission never sees it here.
        final List<Poll> polls = ctx.polls.activePolls().stream()
                .filter(poll -> canVote(p, poll)).toList();
        if (polls.isEmpty()) {
            p.sendMessage(m().get("poll.none-active"));
            // Admins with nothing to vote in land in the management view instead.
            if (isAdmin(p)) openManage(p);
        } else if (polls.size() == 1) {
            show(p, ctx.dialogs.vote(polls.getFirst(), p));
        } else {
            // The admin flag decides whether the list dialog offers admin controls.
            show(p, ctx.dialogs.list(polls, p, isAdmin(p)));
        }
    }

    /** Opens the given polls for the player without chat messages; skipped when offline or opted out. */
    public void autoOpen(final Player p, final List<Long> ids) {
        // Offline or opted-out players get nothing, not even a notice.
        if (!p.isOnline() || AutoOpener.isOptedOut(p)) return;
        final List<Poll> polls = new ArrayList<>();
        for (final long id : ids) {
            // openPoll is a synchronous lookup, unlike the future-based find used elsewhere.
            final Optional<Poll> poll = ctx.polls.openPoll(id);
            // The poll may have since ended, been cancelled, or already voted in
            if (poll.isPresent() && poll.get().isActive() && canVote(p, poll.get())
                    && !ctx.polls.hasVoted(poll.get(), p.getUniqueId())) {
                polls.add(poll.get());
            }
        }
        if (polls.isEmpty()) return;

        if (polls.size() == 1) {
            // showDialog is called directly rather than through show, so the caller is expected to
            // already be on the player's thread.
            p.showDialog(ctx.dialogs.vote(polls.getFirst(), p));
        } else {
            // Auto-opened lists never carry admin controls, even for admins.
            p.showDialog(ctx.dialogs.list(polls, p, false));
        }
    }

    /** The active poll goes to voting, finished straight to results. */
    public void openPoll(final Player p, final long id) {
        // find completes with an Optional; a thrown error, an empty result and a found poll are
        // handled as three separate branches.
        ctx.polls.find(id).whenComplete((found, t) -> {
            if (t != null) {
                fail(p, t, "Cannot load poll #" + id);
            } else if (found.isEmpty()) {
                onPlayer(p, () -> p.sendMessage(m().get("error.unknown-poll",
                        Messages.text("id", Long.toString(id)))));
            } else {
                final Poll poll = found.get();
                if (poll.isActive()) {
                    onPlayer(p, () -> {
                        // The permission check runs on the player's thread after loading, so a
                        // finished poll skips it and goes straight to results.
                        if (canVote(p, poll)) show(p, ctx.dialogs.vote(poll, p));
                        else p.sendMessage(m().get("vote.no-permission"));
                    });
                } else {
                    // No back action is given, and openResults does its own scheduling, so no
                    // onPlayer hop is needed here.
                    openResults(p, poll, null);
                }
            }
        });
    }

    /** {@code back} is passed to the results dialog as its back action. */
    public void openResults(final Player p, final Poll poll, final DialogAction back) {
        ctx.polls.result(poll).whenComplete((result, t) -> {
            if (t != null) {
                fail(p, t, "Cannot load results of poll #" + poll.id);
                return;
            }
            onPlayer(p, () -> {
                // Visibility is checked only after the result has loaded, on the player's thread.
                if (!resultsAllowed(p, poll)) {
                    p.sendMessage(m().get("poll.results-hidden"));
                    return;
                }
                show(p, ctx.dialogs.results(result, back));
            });
        });
    }

    /** Results of a running poll follow the config; finished polls and {@code justpolls.admin} always see them. */
    public boolean resultsAllowed(final CommandSender who, final Poll poll) {
        // For example, with AFTER_VOTE a running poll shows results to a player who has voted, but
        // never to a non-admin console, since only a Player can have voted.
        if (!poll.isActive() || isAdmin(who)) return true;
        final Settings.ResultsVisibility v = s().voting().results();
        if (v == Settings.ResultsVisibility.LIVE) return true;
        return v == Settings.ResultsVisibility.AFTER_VOTE
                && who instanceof Player p && ctx.polls.hasVoted(poll, p.getUniqueId());
    }

    /** History of the 20 most recent polls; cancelled ones only for admins. */
    public void openHistory(final Player p) {
        // Filtering happens after the fetch, so a non-admin can see fewer than 20 entries when
        // some were cancelled.
        ctx.polls.recent(20).whenComplete((polls, t) -> {
            if (t != null) {
                fail(p, t, "Cannot load the poll history");
                return;
            }
            onPlayer(p, () -> {
                final List<Poll> visible = polls.stream()
                        .filter(x -> x.status() != PollStatus.CANCELLED || isAdmin(p)).toList();
                if (visible.isEmpty()) p.sendMessage(m().get("poll.history-empty"));
                else show(p, ctx.dialogs.history(visible));
            });
        });
    }

    public void openCreate(final Player p) {
        if (deny(p, p.hasPermission("justpolls.create"))) return;
        // A blank form seeded from settings, with no error line.
        show(p, ctx.dialogs.create(CreateForm.empty(s()), null));
    }

    public void openManage(final Player p) {
        if (deny(p, isAdmin(p))) return;
        show(p, ctx.dialogs.manage(ctx.polls.openPolls()));
    }

    /**
     * Two chained loads: the poll first, then its result, of which only the total vote count
     * reaches the admin dialog.
     */
    private void openAdmin(final Player p, final long id) {
        ctx.polls.find(id).whenComplete((found, t) -> {
            if (t != null) {
                fail(p, t, "Cannot load poll #" + id);
            } else if (found.isEmpty()) {
                onPlayer(p, () -> p.sendMessage(m().get("error.unknown-poll",
                        Messages.text("id", Long.toString(id)))));
            } else {
                ctx.polls.result(found.get()).whenComplete((r, t2) -> {
                    if (t2 != null) {
                        fail(p, t2, "Cannot load results");
                    } else {
                        // found is captured from the outer callback, so the same poll object is
                        // shown.
                        onPlayer(p, () -> show(p, ctx.dialogs.admin(found.get(), r.total())));
                    }
                });
            }
        });
    }

    // ------------------------------------------------------- Actions per button

    public void handle(final Player p, final Key key, final ClickData tag) {
        // Keys other than these four are ignored; missing payload numbers default to -1.
        if (key.equals(Clicks.VOTE)) {
            // A missing option becomes -1 and is rejected by the range check in vote.
            vote(p, tag.number("p", -1), (int) tag.number("o", -1));
        } else if (key.equals(Clicks.VIEW)) {
            openPoll(p, tag.number("p", -1));
        } else if (key.equals(Clicks.ADMIN)) {
            admin(p, tag);
        } else if (key.equals(Clicks.CREATE)) {
            createFromDialog(p, tag);
        }
    }

    public void vote(final Player p, final long pollId, final int option) {
        final Poll poll = ctx.polls.openPoll(pollId).orElse(null);
        // A missing or no-longer-active poll both give the same "closed" message.
        if (poll == null || !poll.isActive()) {
            p.sendMessage(m().get("vote.closed"));
            return;
        }
        if (!canVote(p, poll)) {
            p.sendMessage(m().get("vote.no-permission"));
            return;
        }
        // Out-of-range options return silently; with three options, an index of 3 or -1 records
        // nothing.
        if (option < 0 || option >= poll.options.size()) return;

        // allowChange is passed through, so the service decides between VOTED, CHANGED,
        // ALREADY_VOTED and CLOSED.
        ctx.polls.vote(poll, p.getUniqueId(), option, s().voting().allowChange())
                .whenComplete((outcome, t) -> {
                    if (t != null) {
                        fail(p, t, "Cannot record a vote in poll #" + pollId);
                        return;
                    }
                    // The label is read before the hop to the player's thread, from the poll
                    // captured at validation.
                    final String label = poll.options.get(option);
                    onPlayer(p, () -> {
                        switch (outcome) {
                            case VOTED, CHANGED -> {
                                // Forgetting the pair stops the auto-opener from offering this
                                // poll to the player again.
                                ctx.autoOpener.forget(p.getUniqueId(), pollId);
                                p.sendMessage(m().get(outcome == VoteOutcome.VOTED
                                        ? "vote.success" : "vote.changed",
                                        Messages.text("option", label)));
                                // Rewards follow only a first vote; changing a vote earns nothing.
                                if (outcome == VoteOutcome.VOTED) runRewards(p);
                                afterVote(p, poll, label);
                            }
                            case ALREADY_VOTED -> {
                                p.sendMessage(m().get("vote.already"));
                                // The vote dialog is shown again so the player sees the poll they
                                // already answered.
                                show(p, ctx.dialogs.vote(poll, p));
                            }
                            case CLOSED -> p.sendMessage(m().get("vote.closed"));
                        }
                    });
                });
    }

    /** After a vote come the results or only a thank-you notice, depending on the config. */
    private void afterVote(final Player p, final Poll poll, final String label) {
        if (resultsAllowed(p, poll)) {
            // Results are built from the poll's in-memory counts instead of another result query,
            // with no back action.
            show(p, ctx.dialogs.results(new PollResult(poll, poll.counts()), null));
        } else {
            show(p, ctx.dialogs.notice(Component.text(poll.title, NamedTextColor.GOLD), List.of(
                    m().get("gui.vote.thanks"),
                    m().get("gui.vote.you-voted", Messages.text("option", label)),
                    m().get("gui.vote.results-hidden")), null));
        }
    }

    private void runRewards(final Player p) {
        final List<String> commands = s().voting().rewardCommands();
        if (commands.isEmpty()) return;
        // Commands run on the global scheduler as the console, with %player% replaced by the
        // voter's name in each one.
        ctx.scheduler.runGlobal(() -> {
            for (final String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", p.getName()));
            }
        });
    }

    /** One switch for all admin buttons. */
    private void admin(final Player p, final ClickData tag) {
        final String action = tag.text("a");
        // Actions that need no poll, such as list or history, simply ignore the -1 default.
        final long id = tag.number("p", -1);
        // Creating needs only the create permission, checked in openCreate
        if (action.equals("new")) {
            openCreate(p);
            return;
        }
        // Every action except "new" requires justpolls.admin.
        if (deny(p, isAdmin(p))) return;

        switch (action) {
            case "list" -> openManage(p);
            case "history" -> openHistory(p);
            case "view" -> openAdmin(p, id);
            // The results dialog gets a back button that returns to this poll's admin view.
            case "results" -> ctx.polls.find(id).whenComplete((found, t) -> {
                if (t != null) {
                    fail(p, t, "Cannot load poll #" + id);
                } else {
                    found.ifPresentOrElse(poll -> openResults(p, poll, Clicks.admin("view", id)),
                            () -> onPlayer(p, () -> p.sendMessage(m().get("error.unknown-poll",
                                    Messages.text("id", Long.toString(id))))));
                }
            });
            // The confirm dialog's button carries "do-" plus the action, so "end" confirms into
            // "do-end" and returns here through the next cases.
            case "end", "cancel", "delete" -> ctx.polls.find(id).thenAccept(found ->
                    found.ifPresentOrElse(poll -> onPlayer(p, () ->
                            show(p, ctx.dialogs.confirm(action, poll, Clicks.admin("do-" + action, id)))),
                            () -> onPlayer(p, () -> p.sendMessage(m().get("error.unknown-poll",
                                    Messages.text("id", Long.toString(id)))))));
            // After a confirmed change the management list is reopened on the player's thread.
            case "do-end" -> end(p, id).thenRun(() -> onPlayer(p, () -> openManage(p)));
            case "do-cancel" -> cancel(p, id).thenRun(() -> onPlayer(p, () -> openManage(p)));
            case "do-delete" -> delete(p, id).thenRun(() -> onPlayer(p, () -> openManage(p)));
            // The delta comes from the "n" field and defaults to 0; openAdmin schedules its own
            // work, so it is called without onPlayer.
            case "extend" -> extend(p, id, tag.number("n", 0)).thenRun(() -> openAdmin(p, id));
            // openForAll is synchronous, so the admin view refreshes right after the dialogs are
            // queued.
            case "open-all" -> { openForAll(p, id); openAdmin(p, id); }
            case "webhook" -> webhook(p, id).thenRun(() -> openAdmin(p, id));
            // Unknown actions do nothing.
            default -> { }
        }
    }

    private void createFromDialog(final Player p, final ClickData tag) {
        if (deny(p, p.hasPermission("justpolls.create"))) return;
        // The form is rebuilt from the click payload, capped at the configured maximum number of
        // options.
        final CreateForm form = CreateForm.from(tag, s().creation().maxOptions());
        // On error the create dialog reopens with the same form contents and the error shown, so
        // the player can correct it.
        create(p, form, error -> onPlayer(p, () -> show(p, ctx.dialogs.create(form, error))));
    }

    // --------------------------------------------------- Poll actions

    /** Validates the form and creates the poll; problems go to {@code onError}. */
    public void create(final CommandSender sender, final CreateForm form, final Consumer<Component> onError) {
        // Validation yields either a poll or an error; a null poll means the error is set.
        final CreateForm.Validation v = form.validate(s(), m(), sender.getName());
        if (v.poll() == null) {
            onError.accept(v.error());
            return;
        }
        // The limit counts open polls, so with maxActive 3 and three open, creation is refused.
        if (ctx.polls.openCount() >= s().creation().maxActive()) {
            onError.accept(m().get("create.limit", Messages.text("max", Integer.toString(s().creation().maxActive()))));
            return;
        }
        final NewPoll poll = v.poll();
        // Creation is asynchronous; the sender is told the outcome from the callback.
        ctx.polls.create(poll).whenComplete((created, t) -> {
            if (t != null) {
                ctx.log.log(Level.WARNING, "Cannot create the poll", t);
                sender.sendMessage(m().get("error.generic"));
                return;
            }
            // A poll created for a later start gets the scheduled message instead of the success
            // one, both with the configured duration.
            final boolean scheduled = created.status() == PollStatus.SCHEDULED;
            sender.sendMessage(m().get(scheduled ? "create.scheduled" : "create.success",
                    Messages.text("id", Long.toString(created.id)),
                    Messages.text("title", created.title),
                    Messages.text("time", Durations.format(poll.durationMs()))));
        });
    }

    public CompletableFuture<Void> end(final CommandSender who, final long id) {
        // A false result means the poll was not open, which is reported rather than treated as an
        // error.
        return ctx.polls.endNow(id).thenAccept(ok -> who.sendMessage(ok
                ? m().get("manage.ended", Messages.text("id", Long.toString(id)))
                : m().get("error.not-open", Messages.text("id", Long.toString(id)))));
    }

    public CompletableFuture<Void> cancel(final CommandSender who, final long id) {
        // exceptionally turns a failure into normal completion, so chained refreshes in admin
        // still run.
        return ctx.polls.cancel(id).thenAccept(ok -> who.sendMessage(ok
                ? m().get("manage.cancelled", Messages.text("id", Long.toString(id)))
                : m().get("error.not-open", Messages.text("id", Long.toString(id)))))
                .exceptionally(t -> failed(who, t, "Cannot cancel poll #" + id));
    }

    public CompletableFuture<Void> delete(final CommandSender who, final long id) {
        return ctx.polls.delete(id).thenAccept(ok -> who.sendMessage(ok
                ? m().get("manage.deleted", Messages.text("id", Long.toString(id)))
                : m().get("error.unknown-poll", Messages.text("id", Long.toString(id)))))
                .exceptionally(t -> failed(who, t, "Cannot delete poll #" + id));
    }

    /** Moves the end of an open poll by {@code deltaMs}, positive or negative. */
    public CompletableFuture<Void> extend(final CommandSender who, final long id, final long deltaMs) {
        return ctx.polls.extend(id, deltaMs).thenAccept(ok -> {
            // The poll is read again after the change to report its remaining time: one ending in
            // 10 minutes, extended by 300000 ms, reports about 15 minutes.
            final Optional<Poll> poll = ctx.polls.openPoll(id);
            if (ok && poll.isPresent()) {
                who.sendMessage(m().get("manage.extended", Messages.text("id", Long.toString(id)),
                        Messages.text("time", Durations.format(poll.get().endAt() - System.currentTimeMillis()))));
            } else {
                who.sendMessage(m().get("manage.extend-failed", Messages.text("id", Long.toString(id))));
            }
        });
    }

    /** Opens the vote dialog for every online player who may vote and hasn't voted yet. */
    public int openForAll(final CommandSender who, final long id) {
        final Poll poll = ctx.polls.openPoll(id).orElse(null);
        // Only an active poll can be pushed to players.
        if (poll == null || !poll.isActive()) {
            who.sendMessage(m().get("error.not-open", Messages.text("id", Long.toString(id))));
            return 0;
        }
        int count = 0;
        for (final Player target : Bukkit.getOnlinePlayers()) {
            // Players who cannot vote or have already voted are skipped, so the count covers only
            // dialogs actually queued.
            if (canVote(target, poll) && !ctx.polls.hasVoted(poll, target.getUniqueId())) {
                count++;
                // Each dialog opens on its target's own entity scheduler.
                onPlayer(target, () -> target.showDialog(ctx.dialogs.vote(poll, target)));
            }
        }
        who.sendMessage(m().get("manage.opened", Messages.text("count", Integer.toString(count))));
        return count;
    }

    /**
     * Manual send (or resend) of the results to the Discord webhook.
     * Requires an ended poll. The poll is marked as sent only after
     * a successful send, so a failed one can be retried.
     */
    public CompletableFuture<Void> webhook(final CommandSender who, final long id) {
        // A completed future is returned when disabled, so chained refreshes still run.
        if (!ctx.discord.enabled()) {
            who.sendMessage(m().get("manage.webhook-off"));
            return CompletableFuture.completedFuture(null);
        }
        return ctx.polls.find(id).thenCompose(found -> {
            if (found.isEmpty()) {
                who.sendMessage(m().get("error.unknown-poll", Messages.text("id", Long.toString(id))));
                return CompletableFuture.completedFuture(null);
            }
            final Poll poll = found.get();
            // Only ended polls have final results to send; running, scheduled and cancelled ones
            // are refused.
            if (poll.status() != PollStatus.ENDED) {
                who.sendMessage(m().get("manage.webhook-not-ended"));
                return CompletableFuture.completedFuture(null);
            }
            who.sendMessage(m().get("manage.webhook-queued", Messages.text("id", Long.toString(id))));
            // The chain is result, then Discord send, then marking: a failed send leaves the poll
            // unmarked.
            return ctx.polls.result(poll).thenCompose(ctx.discord::sendResults).thenCompose(ok -> {
                who.sendMessage(m().get(ok ? "manage.webhook-sent" : "manage.webhook-failed",
                        Messages.text("id", Long.toString(id)),
                        Messages.text("label", ctx.plugin.commandLabel())));
                return ok ? ctx.polls.markWebhookSent(poll) : CompletableFuture.completedFuture(null);
            });
        });
    }
}
