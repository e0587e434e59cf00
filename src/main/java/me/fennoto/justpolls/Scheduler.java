package me.fennoto.justpolls;

import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/** Schedules plugin tasks on the server's threads. */
public interface Scheduler {
    /** Run on the global server thread. */
    void runGlobal(Runnable task);

    /**
     * Run for {@code entity}'s state. If the entity is gone first,
     * {@code retired} runs instead; pass {@code null} when there is none.
     */
    void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired);

    /** Run off the server thread. */
    void runAsync(Runnable task);

    /** Run once, {@code delayTicks} from now. */
    void runLater(Runnable task, long delayTicks);

    /** Repeat on the global tick loop; the returned handle cancels it. */
    Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

    /** Repeat off the server thread; the returned handle cancels it. */
    Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks);
}
