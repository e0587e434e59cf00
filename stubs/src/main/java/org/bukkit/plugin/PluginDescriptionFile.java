// Stand-in for Bukkit's PluginDescriptionFile: the plug-in's version, as bStats reads it.
package org.bukkit.plugin;

public record PluginDescriptionFile(String getVersion) {
}
