// Stand-in for Bukkit's Plugin: the type that JavaPlugin implements, with the members bStats' Metrics calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
