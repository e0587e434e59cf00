// Stand-in for Bukkit's BukkitTask: the handle that BukkitScheduler.runTask returns (its callers keep none of its members).
package org.bukkit.scheduler;

public interface BukkitTask {
}
