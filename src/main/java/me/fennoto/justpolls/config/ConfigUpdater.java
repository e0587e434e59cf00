package me.fennoto.justpolls.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Merges the built-in {@code config.yml} into the existing one when its {@code config-version}
 * is older than the built-in one.
 *
 * <ul>
 *   <li>options missing from the file are added with their comments; existing values stay;</li>
 *   <li>keys renamed between versions are moved via {@link #RENAMES} to the new name and
 *       removed from the old one;</li>
 *   <li>the existing file gets a backup first; a broken built-in default is skipped
 *       with a warning.</li>
 * </ul>
 *
 * <p>Limitation: for {@link #RENAMES}, if BOTH the old and the new key are present, the OLD
 * value wins (and overwrites the new one).
 */
public final class ConfigUpdater {

    public static final String VERSION_KEY = "config-version";

    /**
     * Renames applied between config versions: {old path -> new path}, copied value followed by
     * removal of the old key. Empty while no option has been renamed.
     */
    public static final Map<String, String> RENAMES = Map.of();

    private ConfigUpdater() {
    }

    /**
     * @return the number of newly added options (0 when nothing to do or on error)
     */
    public static int update(final JavaPlugin plugin) {
        final Path file = plugin.getDataFolder().toPath().resolve("config.yml");
        final YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return 0;
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (final IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in config.yml is broken: " + e.getMessage());
            return 0;
        }

        final YamlConfiguration user = new YamlConfiguration();
        try {
            user.load(file.toFile());
        } catch (final IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Cannot read config.yml for the update check: " + e.getMessage());
            return 0;
        }

        final int have = user.getInt(VERSION_KEY, 0);
        // A file without config-version counts as version 0, and a built-in file without it counts
        // as 1, so an unversioned file is always updated. A file at or above the built-in version
        // is left alone.
        if (have >= defaults.getInt(VERSION_KEY, 1)) return 0;

        try {
            // The backup is taken before anything changes. If copying fails, the IOException skips
            // the merge and the file stays untouched. A repeated update from the same version
            // overwrites config.yml.bak-vN.
            Files.copy(file, file.resolveSibling("config.yml.bak-v" + have), StandardCopyOption.REPLACE_EXISTING);
            // Merge runs before migrate, so a renamed key first gets the built-in default and
            // migrate then overwrites it with the old value. Renamed keys are counted as added.
            final int added = merge(user, defaults) + migrate(user, RENAMES);
            user.save(file.toFile());
            plugin.getLogger().info("config.yml updated to version " + user.getInt(VERSION_KEY)
                    + ": " + added + " new option(s) added (backup: config.yml.bak-v" + have + ")");
            return added;
        } catch (final IOException e) {
            plugin.getLogger().warning("Cannot update config.yml: " + e.getMessage()
                    + "; using built-in defaults for new options");
            return 0;
        }
    }

    /**
     * Moves values of {@code renames.keyOld -> valueNew} in {@code user}: copied to the new path
     * and removed from the old one. Both old and new key present -> the old value wins (see the
     * class-level limitation).
     *
     * @return the number of renamed keys (for logging)
     */
    public static int migrate(final YamlConfiguration user, final Map<String, String> renames) {
        int moved = 0;
        for (final Map.Entry<String, String> rename : renames.entrySet()) {
            // Passing true ignores defaults, so only keys actually present in the file are moved.
            if (!user.contains(rename.getKey(), true)) continue;
            user.set(rename.getValue(), user.get(rename.getKey()));
            // Setting null removes the old key.
            user.set(rename.getKey(), null);
            moved++;
        }
        return moved;
    }

    /**
     * Adds every key that exists in {@code defaults} but not in {@code user} — with its
     * comments, in the order defined by the built-in file. Existing values are untouched; existing
     * keys without comments get the built-in comments. Bumps {@code config-version} to the
     * built-in value.
     *
     * @return the number of newly added options (sections are not counted)
     */
    public static int merge(final YamlConfiguration user, final YamlConfiguration defaults) {
        int added = 0;
        // Deep keys: a section and each of its leaves come as separate entries, so a missing
        // section is created and its leaves are then added one by one.
        for (final String key : defaults.getKeys(true)) {
            // Skipped here and set once after the loop, so it is never counted and always ends at
            // the built-in value.
            if (key.equals(VERSION_KEY)) continue;

            if (user.contains(key, true)) {
                if (user.getComments(key).isEmpty()) {
                    // Copy the built-in comments onto a key that has none, without leading blank lines.
                    final List<String> comments = new ArrayList<>(defaults.getComments(key));
                    while (!comments.isEmpty() && comments.getFirst() == null) comments.removeFirst();
                    user.setComments(key, comments);
                }
                continue;
            }
            // Sections are only created and commented; just leaf values raise the count.
            if (defaults.isConfigurationSection(key)) user.createSection(key);
            else {
                user.set(key, defaults.get(key));
                added++;
            }
            user.setComments(key, defaults.getComments(key));
            user.setInlineComments(key, defaults.getInlineComments(key));
        }
        // Written even when nothing was added, so the next start sees the new version and skips
        // the update.
        user.set(VERSION_KEY, defaults.getInt(VERSION_KEY, 1));
        user.setComments(VERSION_KEY, defaults.getComments(VERSION_KEY));
        return added;
    }
}
