/*
 * Maps the plugin's Scheduler calls onto Paper's global-region, per-entity and async schedulers,
 * wrapping each Runnable in a consumer that ignores the ScheduledTask Paper passes in. Delays and
 * periods arrive in ticks: the region schedulers take them as ticks, while the async timer turns
 * them into milliseconds through TICK_MS. Both timer methods hand back a Runnable that cancels the
 * underlying ScheduledTask, so callers can stop a timer without touching Paper types.
 */
package me.fennoto.justpolls;

import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/** {@link Scheduler} on Paper's region, entity and async schedulers, so the plugin also runs on Folia-style threading. */
public final class PaperScheduler implements Scheduler {
    /** One server tick; Paper's async scheduler counts in real time, not in ticks. */
    private static final long TICK_MS = 50;

    /**
     * Owner passed to every scheduler call, so Paper ties each task to this plugin.
     */
    private final JustPolls plugin;

    public PaperScheduler(JustPolls plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    @Override
    public void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired) {
        // Paper runs retired instead of task when the entity is removed before the task gets its
        // turn; a null retired means nothing runs in that case.
        entity.getScheduler().run(plugin, t -> task.run(), retired);
    }

    @Override
    public void runAsync(Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public void runLater(Runnable task, long delayTicks) {
        // delayTicks counts game ticks on the global region, not milliseconds.
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), delayTicks);
    }

    @Override
    public Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask timer = plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks);
        // The returned Runnable holds the task; running it cancels the timer.
        return timer::cancel;
    }

    @Override
    public Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        // Real-time timer: 20 ticks become 20 × 50 = 1000 ms, and a period of 1200 ticks becomes
        // 60,000 ms, whatever the actual tick rate.
        ScheduledTask timer = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                delayTicks * TICK_MS, periodTicks * TICK_MS, TimeUnit.MILLISECONDS);
        return timer::cancel;
    }
}
