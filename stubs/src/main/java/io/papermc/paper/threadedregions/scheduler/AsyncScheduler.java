// Stand-in for Paper's AsyncScheduler: tasks off the server thread, in real time.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface AsyncScheduler {
    ScheduledTask runNow(JavaPlugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit);
}
