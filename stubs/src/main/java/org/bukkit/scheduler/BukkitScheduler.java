// Stand-in for Bukkit's BukkitScheduler: a task on the main thread at the next tick (bStats' Metrics calls it).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
