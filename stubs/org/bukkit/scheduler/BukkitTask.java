// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {

    final JavaPlugin owner;
    final Runnable task;
    final long period;
    long next;
    private boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable task, long next, long period) {
        this.owner = owner;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
