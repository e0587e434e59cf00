/*
 * Starts the plugin in three steps. onEnable loads config and messages, registers the commands and
 * this listener, and queues openDatabase. openDatabase connects, migrates and initialises the poll
 * service off the server thread, then queues finishStartup. finishStartup builds the Context,
 * starts the repeating timers and prints the banner. Until the Context exists, and again after
 * onDisable clears it, the join, quit and click handlers and Bridge return without doing anything.
 * The shuttingDown flag stops work that was queued during startup or by a timer from running after
 * disable.
 */
package me.fennoto.justpolls;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.fennoto.justpolls.command.MainCommand;
import me.fennoto.justpolls.config.ConfigUpdater;
import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.gui.ClickData;
import me.fennoto.justpolls.gui.Clicks;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.service.PollService;
import me.fennoto.justpolls.storage.Database;
import me.fennoto.justpolls.storage.Migrations;
import me.fennoto.justpolls.storage.PollStore;
import me.fennoto.justpolls.util.Banner;
import me.fennoto.justpolls.util.Stats;
import me.fennoto.justpolls.util.UpdateChecker;

import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/**
 * Plugin entry point: lifecycle and wiring. Commands are registered through
 * the Paper lifecycle event; the database is opened in the background.
 */
public final class JustPolls extends JavaPlugin implements Listener {
    /**
     * Volatile because reloadSettings replaces these while async tasks such as syncPolls and
     * applyConfigPolls read them.
     */
    private volatile Settings settings;
    private volatile Messages messages;
    /**
     * Null until finishStartup and after onDisable; every reader copies it to a local before the
     * null check, so it cannot change between the check and its use.
     */
    private volatile @Nullable Context context;
    private Scheduler scheduler;
    private @Nullable UpdateChecker updater;
    /**
     * Holds the cancel handles returned by the scheduler's timer methods; onDisable runs each
     * handle and then empties the list.
     */
    private final List<Runnable> timers = new CopyOnWriteArrayList<>();
    /**
     * Set first in onDisable; finishStartup, applyConfigPolls and syncPolls check it so work
     * queued earlier does not start the plugin up again after disable.
     */
    private volatile boolean shuttingDown;
    private long enableStarted;
    private @Nullable Database database;
    private List<String> aliases = List.of();
    private int schemaVersion;
    private @Nullable PollService pollService;

    @Override
    @SuppressWarnings("UnstableApiUsage")
    public void onEnable() {
        // The database opens asynchronously; startup continues in finishStartup.
        this.enableStarted = System.nanoTime();
        saveDefaultConfig();
        // A positive return means the updater rewrote config.yml, so the cached configuration is
        // reloaded before Settings reads it.
        if (ConfigUpdater.update(this) > 0) {
            reloadConfig(); // the updater changed config.yml
        }
        this.settings = Settings.load(getConfig(), getLogger());
        this.messages = Messages.load(this, settings.locale());
        this.scheduler = new PaperScheduler(this);

        // Captured once. reloadSettings does not change the registered aliases, so commandLabel
        // reads this field too.
        this.aliases = settings.aliases();
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register(new MainCommand(this)
                        .build(), "JustPolls commands", aliases));
        getServer().getPluginManager().registerEvents(this, this);

        // Database work stays off the server thread; the rest of startup continues only if this
        // call reaches finishStartup.
        scheduler.runAsync(this::openDatabase);
    }

    /** Off-thread: connect, migrate and initialise the poll service, then continue on the global thread. */
    private void openDatabase() {
        try {
            Database db = new Database(settings.storage().dbConfig(getDataFolder().toPath()));
            // Stored before migrating, so if the migration or init throws, onDisable still closes
            // this connection.
            this.database = db;
            // Kept only so the startup banner can show the schema version.
            schemaVersion = Migrations.migrate(db);
            PollService service = new PollService(new PollStore(db),
                    System::currentTimeMillis, new Bridge(), getLogger());
            service.init();
            this.pollService = service;
            scheduler.runGlobal(this::finishStartup);
        } catch (SQLException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", which does not match, so
            // the hint is left empty.
            String hint = String.valueOf(e.getMessage()).contains("Self signed")
                    ? " Hint: set storage.mariadb.ssl-mode to \"trust\" in config.yml (MySQL with a self-signed certificate)." : "";
            getLogger().log(Level.SEVERE,
                    "Cannot open the database: " + e.getMessage()
                            + ". Check storage settings in config.yml." + hint
                            + " JustPolls is disabling itself.", e);
            // Disabling is handed to the global thread, because this method runs off the server
            // thread.
            scheduler.runGlobal(() -> Bukkit.getPluginManager().disablePlugin(this));
        }
    }

    /** Global thread: wire the context, start the loops, print the banner. */
    private void finishStartup() {
        // Covers a disable that happened while the database was still opening.
        if (shuttingDown) return;
        PollService service = Objects.requireNonNull(pollService);
        Context ctx = new Context(this, scheduler, settings, messages, service);
        this.context = ctx;

        // At 20 ticks per second, the poll service ticks once a second and the auto-opener every
        // two seconds, both starting after one period.
        timers.add(scheduler.runGlobalTimer(service::tick, 20, 20));
        timers.add(scheduler.runGlobalTimer(ctx.autoOpener::tick, 40, 40));
        // For example, syncSeconds 30 gives 600 ticks for both the first delay and the period;
        // multiplying by 20L keeps the result a long.
        long syncTicks = settings.storage().syncSeconds() * 20L;
        timers.add(scheduler.runAsyncTimer(this::syncPolls, syncTicks, syncTicks));
        applyConfigPolls();
        retryPendingWebhooks(ctx);

        if (settings.updateCheck()) {
            this.updater = new UpdateChecker(getPluginMeta().getVersion(), getLogger());
            scheduler.runAsync(updater::check);
            // 20 × 60 × 60 × 12 = 864000 ticks, which is 12 hours at 20 ticks per second; this
            // follows the single check started on the line above.
            timers.add(scheduler.runAsyncTimer(updater::check, 20 * 60 * 60 * 12L, 20 * 60 * 60 * 12L));
        }
        if (!Stats.start(this, settings)) {
            getLogger().fine("bStats not started (disabled in config.yml or no bStats id in this build)");
        }

        Map<String, String> details = new LinkedHashMap<>();
        // Any storage type other than "sqlite" is shown as MariaDB.
        details.put("Storage", (settings.storage().type().equals("sqlite") ? "SQLite" : "MariaDB")
                + " (schema v" + schemaVersion + ")");
        details.put("Language", settings.locale() + "   Updates " + (settings.updateCheck() ? "on" : "off"));
        details.put("Polls", service.openCount() + " open   Discord " + (settings.discord().enabled() ? "on" : "off"));
        // Elapsed nanoseconds since onEnable divided by 1,000,000 gives the startup time in
        // milliseconds.
        Banner.print(getComponentLogger(), getPluginMeta().getVersion(),
                getServer().getMinecraftVersion(), details,
                (System.nanoTime() - enableStarted) / 1_000_000);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Context ctx = context;
        if (ctx == null) return;
        Player player = event.getPlayer();
        ctx.autoOpener.playerJoined(player);
        UpdateChecker u = updater;
        // Only admins are told about a newer version, and only once the update check has found
        // one.
        if (u != null && u.newerVersion() != null && player.hasPermission("justpolls.admin")) {
            // Sent through the player's scheduler with no retired task, so nothing is sent if the
            // player is gone before the task runs.
            scheduler.runForEntity(player, () -> player.sendMessage(ctx.messages().get("update.available",
                    Messages.text("version", String.valueOf(u.newerVersion())),
                    Messages.arg("url", String.valueOf(u.url())))), null);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Context ctx = context;
        if (ctx != null) ctx.autoOpener.forgetPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    @SuppressWarnings("UnstableApiUsage")
    public void onCustomClick(PlayerCustomClickEvent event) {
        // Clicks in other namespaces belong to other plugins and are left untouched.
        if (!event.getIdentifier().namespace().equals("justpolls")) return;
        var connection = event.getCommonConnection();
        // Only in-game connections are handled; clicks from connections without a game player are
        // ignored.
        if (!(connection instanceof PlayerGameConnection gameConnection)) return;
        Context ctx = this.context;
        if (ctx == null) return;
        // Dialog submissions carry a response view; other clicks carry only the tag.
        DialogResponseView view = event.getDialogResponseView();
        // A dialog submission uses its response payload, and a plain click falls back to the
        // event's tag.
        BinaryTagHolder payload = view != null ? view.payload() : event.getTag();
        ClickData tag = Clicks.parse(payload);
        ctx.controller.handle(gameConnection.getPlayer(), event.getIdentifier(), tag);
    }

    private void applyConfigPolls() {
        PollService service = pollService;
        if (service != null && !shuttingDown) {
            service.applyConfigPolls(settings.configPolls());
        }
    }

    private void syncPolls() {
        PollService service = pollService;
        if (service == null || shuttingDown) return;
        // Reloads polls from the database and only then reapplies the config-defined polls; a
        // failure in either step is logged and the chain finishes with null.
        service.refresh()
                .thenCompose(v -> service.applyConfigPolls(settings.configPolls()))
                .exceptionally(t -> {
                    getLogger().log(Level.WARNING, "Cannot refresh polls from the database", t);
                    return null;
                });
    }

    private void retryPendingWebhooks(Context ctx) {
        // Results whose Discord delivery is still pending are resent once at startup, and only
        // when Discord is enabled.
        if (!settings.discord().enabled()) return;
        ctx.polls.pendingWebhooks().thenAccept(pending -> {
            for (PollResult r : pending) ctx.announcer.deliverResults(r);
        }).exceptionally(t -> {
            getLogger().log(Level.WARNING, "Cannot look for undelivered Discord results", t);
            return null;
        });
    }

    public String commandLabel() {
        // Falls back to "justpolls" when no aliases are configured; otherwise the first alias
        // registered in onEnable.
        return aliases.isEmpty() ? "justpolls" : aliases.getFirst();
    }

    public void reloadSettings() {
        reloadConfig();
        this.settings = Settings.load(getConfig(), getLogger());
        this.messages = Messages.load(this, settings.locale());
        Context ctx = context;
        if (ctx != null) {
            ctx.update(settings, messages);
            // Storage is not reopened here; only the config polls are reapplied.
            scheduler.runAsync(this::applyConfigPolls);
        }
    }

    public @Nullable Context context() {
        return context;
    }

    public Messages messages() {
        return messages;
    }

    @Override
    public void onDisable() {
        // The order matters: set the flag so queued work stops, cancel the timers, drop the
        // context so handlers and Bridge do nothing, then close the database.
        this.shuttingDown = true;
        timers.forEach(Runnable::run);
        timers.clear();
        this.context = null;
        // Null when openDatabase never reached the connection step; otherwise the connection is
        // closed even if migration failed.
        if (database != null) database.close();
        getComponentLogger().info(Component.text("JustPolls disabled. Goodbye!", NamedTextColor.GRAY));
    }

    /** Routes lifecycle hooks from the poll service to the announcer. */
    private final class Bridge implements PollService.Events {
        /**
         * Each hook reads the context at call time, so events from the poll service before
         * finishStartup or after disable are dropped.
         */
        @Override public void started(Poll poll) {
            Context ctx = context;
            if (ctx != null) ctx.announcer.started(poll);
        }

        @Override public void ended(PollResult result) {
            Context ctx = context;
            if (ctx != null) ctx.announcer.ended(result);
        }

        @Override public void cancelled(Poll poll) {
            Context ctx = context;
            if (ctx != null) ctx.announcer.cancelled(poll);
        }
    }
}
