package me.fennoto.justpolls.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.fennoto.justpolls.config.Settings;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats usage metrics, started only when the {@code metrics} setting is on. The plugin id
 * comes from {@code build.properties}; without a positive id metrics stay off.
 */
public final class Stats {

    private Stats() {
    }

    /**
     * @return {@code true} when metrics started.
     */
    public static boolean start(JavaPlugin plugin, Settings settings) {
        // Checked first, so build.properties is not read when metrics are off.
        if (!settings.metrics()) {
            return false;
        }
        int id = pluginId(plugin);
        if (id <= 0) {
            return false;
        }

        Metrics metrics = new Metrics(plugin, id);
        // The suppliers are bound to this settings instance and are read when the chart is
        // sampled, not here.
        metrics.addCustomChart(new SimplePie("locale", settings::locale));
        metrics.addCustomChart(new SimplePie("storage", () -> settings.storage().type()));
        return true;
    }

    private static int pluginId(JavaPlugin plugin) {
        var props = new Properties();
        // A missing resource, a read error or a non-numeric id all yield 0. Metrics then stay off
        // rather than failing enable.
        try (InputStream in = plugin.getResource("build.properties")) {
            if (in == null) {
                return 0;
            }
            props.load(in);
            return Integer.parseInt(props.getProperty("bstats-id", "0").strip());
        } catch (IOException | NumberFormatException ignored) {
            return 0;
        }
    }
}
