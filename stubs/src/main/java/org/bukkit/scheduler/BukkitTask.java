package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a task that runs at a tick, again every period ticks if it has one. */
public class BukkitTask {
    final Runnable task;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task; this.nextTick = nextTick; this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
