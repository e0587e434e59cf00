package me.fennoto.justpolls.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * All player-facing texts, loaded from <code>messages_xx.yml</code> and rendered with MiniMessage.
 * Missing keys fall back to the matching language, then to English, then to a visible marker —
 * a missing or half-broken locale file never hides a message.
 */
public final class Messages {

    public static final List<String> BUNDLED_LOCALES = List.of("en", "cs");

    private static final MiniMessage MM = MiniMessage.miniMessage();

    // Lookup order: the user's file, the bundled file of the selected language, bundled English.
    private final YamlConfiguration user;
    private final YamlConfiguration bundledLocale;
    private final YamlConfiguration bundledEnglish;
    private final Logger log;
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    private Messages(YamlConfiguration user, YamlConfiguration bundledLocale,
                     YamlConfiguration bundledEnglish, Logger log) {
        this.user = user;
        this.bundledLocale = bundledLocale;
        this.bundledEnglish = bundledEnglish;
        this.log = log;
    }

    public static Messages load(JavaPlugin plugin, String locale) {
        // Only a-z and _ survive, so the name cannot leave the data folder. For example, "PT-br"
        // becomes "ptbr" and "../x" becomes "x".
        String safe = locale.toLowerCase(Locale.ROOT).replaceAll("[^a-z_]", "");
        // Copy the bundled message files into the data folder when they are missing.
        for (String bundled : BUNDLED_LOCALES) {
            File f = new File(plugin.getDataFolder(), "messages_" + bundled + ".yml");
            // replace=false plus the exists check keep message files that were edited in the data
            // folder.
            if (!f.exists()) plugin.saveResource("messages_" + bundled + ".yml", false);
        }
        File file = new File(plugin.getDataFolder(), "messages_" + safe + ".yml");
        YamlConfiguration user = new YamlConfiguration();
        // On a read error or a missing file, user stays an empty configuration and every lookup
        // falls through to the bundled files.
        if (file.exists()) {
            try {
                user.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                plugin.getLogger().warning("Cannot read " + file.getName() + ": " + e.getMessage()
                        + "; using built-in text");
            }
        } else {
            plugin.getLogger().warning("messages_" + safe + ".yml not found; using English");
        }
        // A locale with no bundled resource yields an empty configuration, leaving bundled English
        // as the last source.
        return new Messages(user, bundled(plugin, safe), bundled(plugin, "en"), plugin.getLogger());
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String locale) {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = plugin.getResource("messages_" + locale + ".yml")) {
            if (in != null) yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in messages_" + locale + ".yml is broken: " + e.getMessage());
        }
        return yaml;
    }

    public String raw(String key) {
        // The first source holding a string wins; an empty string in the user's file counts as
        // set.
        for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
            String value = source.getString(key);
            if (value != null) return value;
        }
        // add returns true only the first time, so each missing key is logged once however often
        // it is requested.
        if (reportedMissing.add(key)) log.warning("Missing message key: " + key);
        return "<red>[" + key + "]";
    }

    /** A list value (or a single line wrapped as a list); a visible marker when the key is unknown. */
    public List<String> rawList(String key) {
        for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
            // A list is checked before a single string, so either form works in any source.
            if (source.isList(key)) return source.getStringList(key);
            if (source.isString(key)) return List.of(source.getString(key, ""));
        }
        if (reportedMissing.add(key)) log.warning("Missing message key: " + key);
        return List.of("<red>[" + key + "]");
    }

    public Component get(String key, TagResolver... resolvers) {
        return render(raw(key), resolvers);
    }

    /** Raw text with {name} placeholders replaced, given as name/value pairs. */
    public String format(String key, String... placeholders) {
        String text = raw(key);
        // A trailing name without a value is ignored. Replacements are literal and run in pair
        // order, so a value containing a later {name} gets replaced too: ("a", "{b}", "b", "x")
        // turns "{a}" into "x".
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return text;
    }

    public List<Component> list(String key, TagResolver... resolvers) {
        return rawList(key).stream().map(line -> render(line, resolvers)).toList();
    }

    private Component render(String text, TagResolver... resolvers) {
        // The prefix is looked up on every render and parsed, so it may contain tags; a missing
        // prefix renders as its red marker.
        TagResolver prefix = Placeholder.parsed("prefix", raw("prefix"));
        return MM.deserialize(text, TagResolver.resolver(prefix, TagResolver.resolver(resolvers)));
    }

    /** Placeholder inserted as plain text, without parsing tags. */
    public static TagResolver text(String name, String value) {
        return Placeholder.unparsed(name, value);
    }

    /**
     * Placeholder parsed as MiniMessage after removing angle brackets, quotes and backslashes
     * from the value, so the value can never open or close tags.
     */
    public static TagResolver arg(String name, String value) {
        // For example, "<b>it's" becomes "bits".
        return Placeholder.parsed(name, value.replaceAll("[<>'\"\\\\]", ""));
    }

    /** A pre-rendered component placeholder. */
    public static TagResolver comp(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
