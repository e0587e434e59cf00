// Stand-in for Bukkit's JavaPlugin: lifecycle hooks, data folder, config.yml and bundled resources.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jspecify.annotations.Nullable;

public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private final LifecycleEventManager lifecycle = new LifecycleEventManager();
    private @Nullable FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the server before {@link #onEnable()}. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the server around {@link #onEnable()} and {@link #onDisable()}. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Server getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginDescriptionFile getDescription() {
        return new PluginDescriptionFile(meta.getVersion());
    }

    public ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(meta.getName());
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    /** A file bundled with the plug-in, or null. */
    public @Nullable InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a bundled file into the data folder; an existing file stays unless {@code replace}. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The resource " + name + " is not in the plug-in");
            // An existing file is kept without a word, where Bukkit also keeps it but logs a
            // warning.
            if (target.exists() && !replace) return;
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit logs a failed copy as severe and goes on, but here it is thrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, the bundled config.yml is not set as defaults. A missing file, being an
     * IOException, is logged as severe, where Bukkit stays silent.
     */
    public void reloadConfig() {
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(new File(dataFolder, "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            logger.severe("Cannot load config.yml: " + e.getMessage());
        }
        config = loaded;
    }
}
