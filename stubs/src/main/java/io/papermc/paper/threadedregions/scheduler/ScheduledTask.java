// Stand-in for Paper's ScheduledTask: a handle that cancels the task.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
