// Stand-in for Bukkit's Plugin: the type that JavaPlugin implements (bStats' Metrics refers to it).
package org.bukkit.plugin;

public interface Plugin {
}
