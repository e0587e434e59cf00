// Stand-in for Paper's GlobalRegionScheduler: tasks on the global server thread, in ticks.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface GlobalRegionScheduler {
    ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
