/*
 * Turns a loaded config.yml into this immutable record tree, which holds one nested record per
 * section and a list of pre-built polls. load calls one private static builder per section, and
 * each builder reads its keys, logs a warning for a bad value and puts in a fallback, so parsing
 * never throws for bad user input. Creation and Discord are built first because configPolls is
 * handed them, and the Discord send default becomes each config poll's default. The shared helpers
 * duration, durationOrZero and bounded do the common checks; an out-of-range number is swapped for
 * its fallback rather than clamped to the nearest limit.
 */
package me.fennoto.justpolls.config;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.logging.Logger;

import me.fennoto.justpolls.discord.WebhookSender;
import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.service.PollService;
import me.fennoto.justpolls.storage.DbConfig;
import me.fennoto.justpolls.util.Durations;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view of <code>config.yml</code>. Values are validated and clamped here.
 * Invalid values are replaced by safe defaults with an actionable warning — a half-edited
 * config never stops the plugin from starting.
 */
public record Settings(
        String locale,
        boolean updateCheck,
        /** Whether metrics are enabled. */
        boolean metrics,
        /** Extra command aliases from <code>command.aliases</code>. */
        List<String> aliases,
        Voting voting,
        Creation creation,
        AutoOpen autoOpen,
        Announce announce,
        Discord discord,
        Storage storage,
        /** Polls declared in the <code>polls:</code> section, already validated. */
        List<PollService.ConfigPoll> configPolls
) {

    /** Hard safety limits. */
    public static final int TITLE_MAX = 100;
    public static final int DESCRIPTION_MAX = 500;
    public static final int OPTION_MAX = 60;
    /**
     * Upper bound for creation.max-options and the most options a config poll may declare.
     */
    public static final int HARD_MAX_OPTIONS = 10;

    public enum ResultsVisibility { LIVE, AFTER_VOTE, AFTER_END }

    public record Voting(boolean allowChange, ResultsVisibility results, List<String> rewardCommands) {
    }

    public record Creation(long minDurationMs, long maxDurationMs, int maxOptions, int maxActive,
                           List<String> presets, String defaultPreset) {
    }

    public record AutoOpen(boolean enabled, long onStartDelayMs, long onJoinDelayMs,
                           long reminderMs, int maxOpens) {
    }

    public record Announce(boolean chat, String sound) {
    }

    public record Discord(boolean enabled, String url, String username, String avatarUrl,
                          String roleId, boolean announceStart, int color, int barWidth,
                          boolean defaultSend, String serverName) {
    }

    public record Storage(String type, String sqliteFile, int sqlitePool,
                          String host, int port, String database, String user, String password,
                          int poolSize, String sslMode, int syncSeconds) {

        /**
         * Any type other than "mariadb" yields SQLite; storage() has already reduced the type to
         * one of those two values. The SQLite file name is resolved against the plugin data
         * folder, so a relative name like justpolls.db lands beside config.yml.
         */
        public DbConfig dbConfig(Path dataFolder) {
            if (type.equals("mariadb")) {
                return new DbConfig(DbConfig.Dialect.MARIADB, null, host, port, database, user,
                        password, poolSize, sslMode);
            }
            return DbConfig.sqlite(dataFolder.resolve(sqliteFile), sqlitePool);
        }
    }

    public static Settings load(FileConfiguration c, Logger log) {
        Creation creation = creation(c, log);
        Discord discord = discord(c, log);
        // Locale and command aliases are only trimmed, and the aliases are lowercased nowhere, so
        // they are passed on as written minus surrounding spaces and empty entries.
        return new Settings(
                c.getString("locale", "en").toLowerCase(Locale.ROOT).strip(),
                c.getBoolean("update-check", true),
                c.getBoolean("metrics", true),
                c.getStringList("command.aliases").stream().map(String::strip)
                        .filter(a -> !a.isEmpty()).toList(),
                voting(c, log),
                creation,
                autoOpen(c, log),
                new Announce(c.getBoolean("announce.chat", true),
                        c.getString("announce.sound", "block.note_block.pling").strip()),
                discord,
                storage(c, log),
                configPolls(c, log, creation, discord)
        );
    }

    private static Voting voting(FileConfiguration c, Logger log) {
        String results = c.getString("voting.show-results", "after-vote")
                .toLowerCase(Locale.ROOT).strip();
        // The value is lowercased and stripped first, so " Live " still selects LIVE; anything
        // unknown falls back to AFTER_VOTE with a warning.
        ResultsVisibility visibility = switch (results) {
            case "live" -> ResultsVisibility.LIVE;
            case "after-end" -> ResultsVisibility.AFTER_END;
            case "after-vote" -> ResultsVisibility.AFTER_VOTE;
            default -> {
                log.warning("voting.show-results must be live, after-vote or after-end; "
                        + "using after-vote");
                yield ResultsVisibility.AFTER_VOTE;
            }
        };
        return new Voting(
                c.getBoolean("voting.allow-change", false),
                visibility,
                c.getStringList("voting.reward-commands").stream().map(String::strip)
                        .filter(s -> !s.isEmpty()).toList());
    }

    private static Creation creation(FileConfiguration c, Logger log) {
        long min = duration(c, "creation.min-duration", "1m", log);
        // The 1m and 30d fallbacks are only used when the text does not parse; a parsable but odd
        // value is kept until the ordering check below.
        long max = duration(c, "creation.max-duration", "30d", log);
        if (max < min) {
            log.warning("creation.max-duration is shorter than creation.min-duration; using 30d");
            // 2_592_000_000 ms is 30 days (30 × 86 400 000). If min is above 30d, max is raised to
            // min instead, e.g. min 60d and max 10d gives max 60d, so max is never below min.
            max = Math.max(min, 2_592_000_000L);
        }

        List<String> presets = new ArrayList<>();
        for (String p : c.getStringList("creation.duration-presets")) {
            OptionalLong ms = Durations.parse(p);
            // A preset is kept only when it parses and falls inside [min, max]; it is stored in
            // its normalised text form ("1 h" becomes "1h") so the default-duration lookup below
            // can match it by string.
            if (ms.isPresent() && ms.getAsLong() >= min && ms.getAsLong() <= max) {
                presets.add(p.strip().replace(" ", ""));
            } else {
                log.warning("creation.duration-presets: ignoring \"" + p
                        + "\" (invalid or outside min/max duration)");
            }
        }
        // When every configured preset is dropped or the list is empty, this fixed list is used as
        // it stands, without the min/max check.
        if (presets.isEmpty()) presets = List.of("10m", "1h", "1d", "7d");

        String def = c.getString("creation.default-duration", "1h").strip().replace(" ", "");
        // The default must be one of the kept presets after the same space removal; otherwise the
        // first preset is used, which the line above guarantees exists.
        if (!presets.contains(def)) def = presets.getFirst();

        return new Creation(min, max,
                bounded(c, "creation.max-options", 2, HARD_MAX_OPTIONS, 6, log),
                bounded(c, "creation.max-active-polls", 1, 100, 5, log),
                List.copyOf(presets), def);
    }

    private static AutoOpen autoOpen(FileConfiguration c, Logger log) {
        // The three delays accept a literal "0" to mean off; max-opens outside 1–50 reverts to 3.
        return new AutoOpen(
                c.getBoolean("auto-open.enabled", true),
                durationOrZero(c, "auto-open.on-start-delay", "5s", log),
                durationOrZero(c, "auto-open.on-join-delay", "15s", log),
                durationOrZero(c, "auto-open.reminder-interval", "0", log),
                bounded(c, "auto-open.max-opens", 1, 50, 3, log));
    }

    private static Discord discord(FileConfiguration c, Logger log) {
        String url = c.getString("discord.webhook-url", "").strip();
        boolean enabled = c.getBoolean("discord.enabled", false);
        // A webhook that fails validation only disables the integration; the URL is still stored
        // in the record as written.
        if (enabled && !WebhookSender.isValidUrl(url)) {
            log.warning("discord.webhook-url is not a Discord webhook URL "
                    + "(https://discord.com/api/webhooks/<id>/<token>); Discord results are switched off");
            enabled = false;
        }
        int color = 0x5865F2;
        // A leading # is optional, so "#FF0000" and "FF0000" both parse.
        String hex = c.getString("discord.color", "#5865F2").strip().replaceFirst("^#", "");
        try {
            // The mask keeps the low 24 bits, so "-1" becomes 0xFFFFFF and "1FF0000" becomes
            // 0xFF0000. Text that does not fit an int or is not hex throws, and the fallback
            // colour set above stays.
            color = Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            log.warning("discord.color must be a hex colour like #5865F2; using that");
        }
        String role = c.getString("discord.mention-role-id", "").strip();
        // An empty role id means no mention; a non-empty one must be 5 to 25 digits, otherwise it
        // is cleared to empty.
        if (!role.isEmpty() && !role.matches("\\d{5,25}")) {
            log.warning("discord.mention-role-id must be the numeric id of a role; no mention will be sent");
            role = "";
        }
        return new Discord(enabled, url,
                c.getString("discord.username", "JustPolls").strip(),
                c.getString("discord.avatar-url", "").strip(),
                role,
                c.getBoolean("discord.announce-start", false),
                color,
                bounded(c, "discord.bar-width", 5, 30, 20, log),
                c.getBoolean("discord.send-by-default", true),
                c.getString("discord.server-name", "").strip());
    }

    private static Storage storage(FileConfiguration c, Logger log) {
        String type = c.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT).strip();
        // "mysql" is treated as an alias so it maps onto the MariaDB dialect.
        if (type.equals("mysql")) type = "mariadb";
        if (!type.equals("sqlite") && !type.equals("mariadb")) {
            log.warning("storage.type must be sqlite or mariadb; using sqlite");
            type = "sqlite";
        }
        ConfigurationSection m = c.getConfigurationSection("storage.mariadb");
        // Without a storage.mariadb section every MariaDB field takes a fixed default. With one,
        // port and pool size are read through the full path on c, because bounded takes a
        // FileConfiguration rather than the subsection.
        return new Storage(type,
                c.getString("storage.sqlite.file", "justpolls.db"),
                bounded(c, "storage.sqlite.pool-size", 1, 32, 3, log),
                m == null ? "localhost" : m.getString("host", "localhost"),
                m == null ? 3306 : bounded(c, "storage.mariadb.port", 1, 65535, 3306, log),
                m == null ? "justpolls" : m.getString("database", "justpolls"),
                m == null ? "justpolls" : m.getString("user", "justpolls"),
                m == null ? "" : m.getString("password", ""),
                m == null ? 6 : bounded(c, "storage.mariadb.pool-size", 1, 64, 6, log),
                m == null ? "" : m.getString("ssl-mode", "").strip(),
                bounded(c, "storage.sync-interval-seconds", 5, 3600, 30, log));
    }

    private static List<PollService.ConfigPoll> configPolls(FileConfiguration c, Logger log,
                                                            Creation creation, Discord discord) {
        List<PollService.ConfigPoll> result = new ArrayList<>();
        ConfigurationSection section = c.getConfigurationSection("polls");
        // No polls section gives an empty mutable list rather than null.
        if (section == null) return result;

        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            // Entries that are not sections, and those with enabled: false, are skipped silently;
            // only malformed enabled polls are logged.
            if (s == null || !s.getBoolean("enabled", true)) continue;
            String where = "polls." + key;
            // The key is reused as the poll's identifier in the NewPoll below, so it is limited to
            // 1–64 letters, digits, - and _.
            if (!key.matches("[A-Za-z0-9_-]{1,64}")) {
                log.warning(where + ": the key may only contain letters, digits, - and _ (max 64); skipped");
                continue;
            }
            String title = s.getString("title", "").strip();
            List<String> options = s.getStringList("options").stream().map(String::strip)
                    .filter(o -> !o.isEmpty()).toList();
            OptionalLong duration = Durations.parse(s.getString("duration", ""));

            // Checks run in a fixed order (title, options, duration), and the first failure skips
            // the poll, so only one warning is logged per bad poll.
            if (title.isEmpty() || title.length() > TITLE_MAX) {
                log.warning(where + ".title is required (max " + TITLE_MAX + " characters); skipped");
                continue;
            }
            // Options are stripped and blank lines dropped before counting, so a list of three
            // entries with one blank counts as two.
            if (options.size() < 2 || options.size() > HARD_MAX_OPTIONS
                    || options.stream().anyMatch(o -> o.length() > OPTION_MAX)) {
                log.warning(where + ".options needs 2 to " + HARD_MAX_OPTIONS
                        + " entries of at most " + OPTION_MAX + " characters; skipped");
                continue;
            }
            if (duration.isEmpty()) {
                log.warning(where + ".duration is missing or invalid (examples: 10m, 1h, 7d); skipped");
                continue;
            }
            // 0 means no scheduled start; an unparsable start text leaves it at 0 so the poll
            // starts at once.
            long start = 0;
            String startText = s.getString("start", "").strip();
            if (!startText.isEmpty()) {
                try {
                    // Replacing the space with T lets "date hour:minute" text parse as an ISO
                    // local date-time; it is read in the server's default time zone and converted
                    // to epoch milliseconds.
                    start = LocalDateTime.parse(startText.replace(' ', 'T'))
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (DateTimeParseException e) {
                    log.warning(where + ".start must look like 2026-12-24 18:00 (server time); "
                            + "starting at once");
                }
            }
            String repeatText = s.getString("repeat", "").strip();
            // Empty text or "0" means no repeat; any other text that fails to parse also becomes
            // 0, and the next check logs it.
            long repeat = repeatText.isEmpty() || repeatText.equals("0") ? 0
                    : Durations.parse(repeatText).orElse(0);
            if (!repeatText.isEmpty() && !repeatText.equals("0") && repeat == 0) {
                log.warning(where + ".repeat is invalid (examples: 7d, 30d); the poll will not repeat");
            }
            // -1 marks "not set", distinct from an explicit "0" (open at once). An unparsable
            // open-delay also becomes -1, without a warning.
            long openDelay = !s.contains("open-delay") ? -1 : s.getString("open-delay", "").strip().equals("0") ? 0
                    : Durations.parse(s.getString("open-delay", "0")).orElse(-1);

            // The key is passed twice, once as the config-poll id and once inside NewPoll, and
            // "config" marks the poll's origin.
            result.add(new PollService.ConfigPoll(key, new NewPoll(
                    title,
                    s.getString("description", "").strip(),
                    options,
                    duration.getAsLong(),
                    start,
                    s.getBoolean("discord", discord.defaultSend()),
                    s.getBoolean("auto-open", true),
                    openDelay,
                    s.getString("permission", "").strip(),
                    key,
                    repeat,
                    "config")));
        }
        return result;
    }

    /**
     * Reads the value with the fallback as default and parses it; on failure the fallback is
     * parsed with orElseThrow, so each fallback literal must itself be a valid duration.
     */
    private static long duration(FileConfiguration c, String path, String fallback, Logger log) {
        OptionalLong ms = Durations.parse(c.getString(path, fallback));
        if (ms.isEmpty()) {
            log.warning(path + " must look like 10m, 1h or 7d; using " + fallback);
            return Durations.parse(fallback).orElseThrow();
        }
        return ms.getAsLong();
    }

    private static long durationOrZero(FileConfiguration c, String path, String fallback, Logger log) {
        String text = c.getString(path, fallback).strip();
        // A literal "0" short-circuits to 0 before duration parsing, so "off" is accepted for
        // these delays.
        if (text.equals("0")) return 0;
        return duration(c, path, fallback, log);
    }

    /**
     * A missing key gives the fallback. A value outside [min, max] is replaced by the fallback,
     * not clamped, e.g. creation.max-options 12 with limits 2–10 yields 6.
     */
    static int bounded(FileConfiguration c, String path, int min, int max, int fallback, Logger log) {
        int value = c.getInt(path, fallback);
        if (value < min || value > max) {
            log.warning(path + " must be between " + min + " and " + max + "; using " + fallback);
            return fallback;
        }
        return value;
    }
}
