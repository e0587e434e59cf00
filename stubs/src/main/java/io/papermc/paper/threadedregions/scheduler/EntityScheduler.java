// Stand-in for Paper's EntityScheduler: a task that follows one entity; {@code retired} runs instead once it is gone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public interface EntityScheduler {
    @Nullable ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);
}
