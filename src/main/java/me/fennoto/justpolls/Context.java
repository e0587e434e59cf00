/*
 * Collects the plugin, scheduler, logger, poll service and the GUI and Discord helpers into one
 * object that command and listener code receives. The helpers are built in the constructor and
 * each is handed this same object, so they reach each other through it rather than through their
 * own references. Settings and messages are the only parts that change after construction; readers
 * should call settings() and messages() each time instead of keeping the returned objects.
 */
package me.fennoto.justpolls;

import java.util.logging.Logger;

import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.discord.DiscordNotifier;
import me.fennoto.justpolls.gui.AutoOpener;
import me.fennoto.justpolls.gui.DialogController;
import me.fennoto.justpolls.gui.PollAnnouncer;
import me.fennoto.justpolls.gui.PollDialogs;
import me.fennoto.justpolls.service.PollService;

/** Wiring shared by command and listener handlers; settings and messages are swapped on reload. */
public final class Context {
    public final JustPolls plugin;
    public final Scheduler scheduler;
    public final Logger log;
    public final PollService polls;
    public final PollDialogs dialogs;
    public final DialogController controller;
    public final AutoOpener autoOpener;
    public final DiscordNotifier discord;
    public final PollAnnouncer announcer;

    /**
     * Volatile because reloads replace these from one thread while tasks on other threads read
     * them through the accessors.
     */
    private volatile Settings settings;
    private volatile Messages messages;

    public Context(JustPolls plugin, Scheduler scheduler, Settings settings, Messages messages,
                   PollService polls) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.log = plugin.getLogger();
        this.polls = polls;
        // Runs before any helper is built, so a helper constructor that reads settings() or
        // messages() sees loaded values instead of null.
        update(settings, messages);
        this.dialogs = new PollDialogs(this);
        this.autoOpener = new AutoOpener(this);
        this.discord = new DiscordNotifier(this);
        this.controller = new DialogController(this);
        this.announcer = new PollAnnouncer(this);
    }

    /**
     * Writes the two fields one after the other with no lock; callers pass a settings and messages
     * pair loaded together.
     */
    public void update(Settings settings, Messages messages) {
        this.settings = settings;
        this.messages = messages;
    }

    public Settings settings() {
        return settings;
    }

    public Messages messages() {
        return messages;
    }
}
