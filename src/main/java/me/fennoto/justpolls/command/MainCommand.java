/*
 * Builds the Brigadier command tree for the polls plugin and runs each subcommand against the
 * plugin's current Context. Most handlers go through run, which fetches the Context and replies
 * "not ready" instead of acting when it is null; player adds a check that the sender is a Player.
 * Simple actions go straight to ctx.controller, while list, history, results and webhook-test
 * build their replies here from Messages templates. The lookups for history, results and
 * webhook-test reply later, inside thenAccept callbacks. Access is gated with requires and
 * permission nodes, and a debug click command is added only when a JVM system property is set.
 */
package me.fennoto.justpolls.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.OptionalLong;
import java.util.function.BiConsumer;

import me.fennoto.justpolls.Context;
import me.fennoto.justpolls.JustPolls;
import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.gui.AutoOpener;
import me.fennoto.justpolls.gui.ClickData;
import me.fennoto.justpolls.gui.CreateForm;
import me.fennoto.justpolls.gui.ResultView;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollStatus;
import me.fennoto.justpolls.util.Durations;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /justpolls command tree, built with Brigadier.
 */
public final class MainCommand {

    /**
     * Source of the Context, the Messages used before a Context exists, the command label and
     * settings reload.
     */
    private final JustPolls plugin;

    /** Suggests the ids of open polls. */
    private final SuggestionProvider<CommandSourceStack> pollIds;

    public MainCommand(JustPolls plugin) {
        this.plugin = plugin;
        // Reads the Context on every suggestion request, so it stays current across reloads; with
        // no Context it offers nothing but still completes the future. Poll ids are stored as long
        // and narrowed to int here.
        this.pollIds = (c, builder) -> {
            Context ctx = plugin.context();
            if (ctx != null) ctx.polls.openPolls().forEach(p -> builder.suggest((int) p.id));
            return builder.buildFuture();
        };
    }

    /** Permission gate for a subtree. */
    private static boolean has(CommandSourceStack src, String permission) {
        // Used inside requires, so Brigadier hides and rejects a node for senders who lack the
        // permission.
        return src.getSender().hasPermission(permission);
    }

    /** Subcommand that takes a single poll id: <action> <id>. */
    private ArgumentBuilder<CommandSourceStack, ?> pollCommand(String name, String permission,
                                                               BiConsumer<CommandSender, Pair> action) {
        // The id argument rejects values below 1 at parse time. The action runs through run, so it
        // is only called once a Context exists. It receives the Context and parsed id bundled as a
        // Pair, because BiConsumer carries just two values.
        return Commands.literal(name).requires(src -> has(src, permission))
                .then(Commands.argument("id", IntegerArgumentType.integer(1)).suggests(pollIds)
                        .executes(c -> run(c, (ctx, sender) ->
                                action.accept(sender, new Pair(ctx, IntegerArgumentType.getInteger(c, "id"))))));
    }

    /** Small carrier for a context and a poll id argument. */
    private record Pair(Context ctx, int id) {}

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case;
     * otherwise the tree from buildRoot is returned unchanged.
     */
    public LiteralCommandNode<CommandSourceStack> build() {
        LiteralCommandNode<CommandSourceStack> root = buildRoot();
        // Debug-only: simulates a GUI click for a player from a non-player sender.
        // Only registered when started with -Djustpolls.debug=true.
        if (Boolean.getBoolean("justpolls.debug")) {
            // Restricted to non-player senders. The snbt argument is a greedy string, so it must
            // be the last argument and takes the rest of the input, spaces included.
            root.addChild(Commands.literal("debug-click").requires(src -> !(src.getSender() instanceof Player))
                    .then(Commands.argument("player", StringArgumentType.word())
                            .then(Commands.argument("key", StringArgumentType.word())
                                    .then(Commands.argument("snbt", StringArgumentType.greedyString())
                                            .executes(c -> run(c, (ctx, sender) -> debugClick(ctx, sender,
                                                    StringArgumentType.getString(c, "player"),
                                                    StringArgumentType.getString(c, "key"),
                                                    StringArgumentType.getString(c, "snbt"))))))).build());
        }
        return root;
    }

    private void debugClick(Context ctx, CommandSender sender, String player, String key, String snbt) {
        // Needs the exact player name; with no such online player the sender gets an error and
        // nothing is scheduled.
        Player target = Bukkit.getPlayerExact(player);
        if (target == null) {
            sender.sendMessage(ctx.messages().get("error.no-target"));
            return;
        }
        // The click is scheduled on the target's entity scheduler and handed to the controller as
        // if the target had clicked. The key is placed in the "justpolls" namespace, and the SNBT
        // text is turned into click data by ClickData.parse.
        ctx.scheduler.runForEntity(target, () -> ctx.controller.handle(target,
                Key.key("justpolls", key),
                ClickData.parse(snbt)), null);
    }

    private LiteralCommandNode<CommandSourceStack> buildRoot() {
        // The root needs justpolls.use, and every child node sits behind that check. Only some
        // children add a permission of their own; list, history, results and autoopen add none.
        return Commands.literal("justpolls")
                .requires(src -> has(src, "justpolls.use"))
                // base: open the default poll, or the info block from console
                .executes(c -> run(c, (ctx, sender) -> {
                    // A player gets the default poll GUI; any other sender gets the text info
                    // block.
                    if (sender instanceof Player p) ctx.controller.openDefault(p);
                    else info(sender);
                }))
                // vote [id]
                .then(Commands.literal("vote").requires(src -> has(src, "justpolls.vote"))
                        .executes(c -> player(c, (ctx, p) -> ctx.controller.openDefault(p)))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).suggests(pollIds)
                                .executes(c -> player(c, (ctx, p) ->
                                        ctx.controller.openPoll(p, IntegerArgumentType.getInteger(c, "id"))))))
                .then(Commands.literal("list").executes(c -> run(c, this::list)))
                .then(Commands.literal("history").executes(c -> run(c, (ctx, sender) -> {
                    // Players get the history GUI; other senders get a text list built by history.
                    if (sender instanceof Player p) ctx.controller.openHistory(p);
                    else history(ctx, sender);
                })))
                .then(Commands.literal("results")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).suggests(pollIds)
                                .executes(c -> run(c, (ctx, sender) ->
                                        results(ctx, sender, IntegerArgumentType.getInteger(c, "id"))))))
                .then(Commands.literal("autoopen")
                        .executes(c -> player(c, (ctx, p) -> autoOpen(ctx, p, AutoOpener.isOptedOut(p))))
                        .then(Commands.literal("on").executes(c -> player(c, (ctx, p) -> autoOpen(ctx, p, true))))
                        .then(Commands.literal("off").executes(c -> player(c, (ctx, p) -> autoOpen(ctx, p, false)))))
                .then(Commands.literal("create").requires(src -> has(src, "justpolls.create"))
                        .executes(c -> player(c, (ctx, p) -> ctx.controller.openCreate(p))))
                .then(Commands.literal("quick").requires(src -> has(src, "justpolls.create"))
                        .then(Commands.argument("poll", StringArgumentType.greedyString())
                                .executes(c -> run(c, (ctx, sender) ->
                                        quick(ctx, sender, StringArgumentType.getString(c, "poll"))))))
                .then(Commands.literal("manage").requires(src -> has(src, "justpolls.admin"))
                        .executes(c -> player(c, (ctx, p) -> ctx.controller.openManage(p))))
                .then(pollCommand("end", "justpolls.admin", (s, p) -> p.ctx().controller.end(s, p.id())))
                .then(pollCommand("cancel", "justpolls.admin", (s, p) -> p.ctx().controller.cancel(s, p.id())))
                .then(pollCommand("delete", "justpolls.admin", (s, p) -> p.ctx().controller.delete(s, p.id())))
                .then(pollCommand("open", "justpolls.admin", (s, p) -> p.ctx().controller.openForAll(s, p.id())))
                .then(pollCommand("webhook", "justpolls.admin", (s, p) -> p.ctx().controller.webhook(s, p.id())))
                .then(Commands.literal("extend").requires(src -> has(src, "justpolls.admin"))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).suggests(pollIds)
                                .then(Commands.argument("duration", StringArgumentType.word())
                                        .executes(c -> run(c, (ctx, sender) -> extend(ctx, sender,
                                                IntegerArgumentType.getInteger(c, "id"),
                                                StringArgumentType.getString(c, "duration")))))))
                .then(Commands.literal("webhook-test").requires(src -> has(src, "justpolls.admin"))
                        .executes(c -> run(c, this::webhookTest)))
                .then(Commands.literal("reload").requires(src -> has(src, "justpolls.admin"))
                        .executes(this::reload))
                .build();
    }

    // --- dispatch ---------------------------------------------------------------

    private int run(CommandContext<CommandSourceStack> c, BiConsumer<Context, CommandSender> action) {
        // Returns 0 only when no Context is loaded. Otherwise it returns SINGLE_SUCCESS, even if
        // the action then replies with an error message. The not-ready text comes from
        // plugin.messages because ctx is unavailable.
        CommandSender sender = c.getSource().getSender();
        Context ctx = plugin.context();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        action.accept(ctx, sender);
        return Command.SINGLE_SUCCESS;
    }

    private int player(CommandContext<CommandSourceStack> c, BiConsumer<Context, Player> action) {
        return run(c, (ctx, sender) -> {
            // Non-player senders get the players-only message, and the command still counts as a
            // success.
            if (sender instanceof Player p) action.accept(ctx, p);
            else sender.sendMessage(ctx.messages().get("error.players-only"));
        });
    }

    private TagResolver label() {
        // A label placeholder filled with the plugin's command label, so templates can show the
        // command name in their text.
        return Messages.arg("label", plugin.commandLabel());
    }

    // --- subcommand bodies --------------------------------------------------------

    private void info(CommandSender sender) {
        Messages m = plugin.messages();
        // The same resolvers fill both the basic and the admin info blocks, so both can use
        // version and label.
        TagResolver[] r = {Messages.text("version", plugin.getPluginMeta().getVersion()), label()};
        m.list("command.info", r).forEach(sender::sendMessage);
        // The extra info block is sent only to senders with justpolls.create.
        if (sender.hasPermission("justpolls.create"))
            m.list("command.info-admin", r).forEach(sender::sendMessage);
    }

    private void list(Context ctx, CommandSender sender) {
        Messages m = ctx.messages();
        // Players see only the open polls that controller.canVote allows for them. Console and
        // other non-player senders see every open poll.
        List<Poll> polls = ctx.polls.openPolls().stream().filter(p ->
                !(sender instanceof Player pl) || ctx.controller.canVote(pl, p)).toList();
        if (polls.isEmpty()) {
            sender.sendMessage(m.get("poll.none-active"));
            return;
        }
        sender.sendMessage(m.get("poll.list-header"));
        long now = System.currentTimeMillis();
        for (Poll p : polls) {
            // Non-player senders never count as having voted.
            boolean voted = sender instanceof Player pl && ctx.polls.hasVoted(p, pl.getUniqueId());
            // Scheduled polls always use the scheduled line, whatever the voted state. Open polls
            // use the voted line only when this player has already voted.
            String key = p.status() == PollStatus.SCHEDULED ? "poll.list-scheduled"
                    : voted ? "poll.list-line-voted" : "poll.list-line";
            // A scheduled poll counts down to its start, any other to its end. For example, endAt
            // 90000 ms after now passes 90000 to Durations.format. If the time has already passed,
            // the value is negative.
            long until = p.status() == PollStatus.SCHEDULED ? p.startAt() - now : p.endAt() - now;
            sender.sendMessage(m.get(key,
                    Messages.arg("id", Long.toString(p.id)),
                    Messages.text("title", p.title),
                    Messages.text("time", Durations.format(until)),
                    label()));
        }
    }

    private void history(Context ctx, CommandSender sender) {
        Messages m = ctx.messages();
        // Asks for at most 15 recent polls. Replies are sent from the callback, so they arrive
        // after this method returns, using the Messages captured above.
        ctx.polls.recent(15).thenAccept(polls -> {
            if (polls.isEmpty()) {
                sender.sendMessage(m.get("poll.history-empty"));
                return;
            }
            sender.sendMessage(m.get("poll.history-header"));
            for (Poll p : polls)
                sender.sendMessage(m.get("poll.history-line",
                        Messages.arg("id", Long.toString(p.id)),
                        Messages.text("title", p.title),
                        Messages.comp("status", ResultView.status(m, p)),
                        label()));
        });
    }

    private void results(Context ctx, CommandSender sender, int id) {
        Messages m = ctx.messages();
        // An empty Optional means no poll with this id; the id is echoed back in the error.
        ctx.polls.find(id).thenAccept(found -> {
            if (found.isEmpty()) {
                sender.sendMessage(m.get("error.unknown-poll", Messages.text("id", Integer.toString(id))));
                return;
            }
            Poll poll = found.get();
            // Visibility is checked before the result is loaded, so hidden results are never
            // fetched for this sender.
            if (!ctx.controller.resultsAllowed(sender, poll)) {
                sender.sendMessage(m.get("poll.results-hidden"));
                return;
            }
            ctx.polls.result(poll).thenAccept(r -> {
                sender.sendMessage(m.get("poll.results-header", Messages.text("title", poll.title),
                        Messages.comp("status", ResultView.status(m, poll)),
                        Messages.text("total", Integer.toString(r.total()))));
                // The third argument to ResultView.lines is true only for ended polls.
                ResultView.lines(m, r, poll.status() == PollStatus.ENDED, false).forEach(sender::sendMessage);
            });
        });
    }

    /**
     * The bare "autoopen" passes the current opted-out state as enabled, so it toggles: an
     * opted-out player is switched on and vice versa.
     */
    private void autoOpen(Context ctx, Player p, boolean enabled) {
        // Opt-out is stored as the inverse of enabled.
        AutoOpener.setOptedOut(p, !enabled);
        p.sendMessage(ctx.messages().get(enabled ? "autoopen.enabled" : "autoopen.disabled", label()));
    }

    private void quick(Context ctx, CommandSender sender, String text) {
        // A null form means the text could not be parsed, and the sender gets the usage line
        // instead.
        CreateForm form = CreateForm.parseQuick(text, ctx.settings());
        if (form == null) {
            sender.sendMessage(ctx.messages().get("command.quick-usage", label()));
            return;
        }
        // The controller receives the sender's sendMessage as the callback for its replies.
        ctx.controller.create(sender, form, sender::sendMessage);
    }

    private void extend(Context ctx, CommandSender sender, int id, String text) {
        // A leading "-" or "+" is removed before parsing, and "-" negates the result. If D parses
        // to 3600000 ms, "-D" passes -3600000 to the controller and "+D" passes 3600000.
        boolean negative = text.startsWith("-");
        OptionalLong ms = Durations.parse(negative || text.startsWith("+") ? text.substring(1) : text);
        if (ms.isEmpty()) {
            sender.sendMessage(ctx.messages().get("error.bad-duration"));
            return;
        }
        ctx.controller.extend(sender, id, negative ? -ms.getAsLong() : ms.getAsLong());
    }

    private void webhookTest(Context ctx, CommandSender sender) {
        // When the webhook is disabled, the sender gets the webhook-off message and no test is
        // started.
        if (!ctx.discord.enabled()) {
            sender.sendMessage(ctx.messages().get("manage.webhook-off"));
            return;
        }
        // The reply is sent when the test completes, choosing the ok or fail message from its
        // boolean.
        ctx.discord.test().thenAccept(ok -> sender.sendMessage(ctx.messages()
                .get(ok ? "manage.webhook-test-ok" : "manage.webhook-test-fail")));
    }

    /**
     * Does not go through run, so it works while no Context exists. It reads plugin.messages after
     * reloadSettings, so the confirmation comes from the messages in place after the reload.
     */
    private int reload(CommandContext<CommandSourceStack> c) {
        CommandSender sender = c.getSource().getSender();
        plugin.reloadSettings();
        sender.sendMessage(plugin.messages().get("command.reloaded"));
        return Command.SINGLE_SUCCESS;
    }
}
