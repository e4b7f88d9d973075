// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs repeating tasks as the server ticks. */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, tick + Math.max(1, delay), Math.max(1, period));
        tasks.add(t);
        return t;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    public void tick() {
        tick++;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask t : List.copyOf(tasks)) {
            // a task run earlier this tick may have cancelled this one
            if (!t.isCancelled() && t.next <= tick) {
                t.next += t.period;
                // Bukkit logs a throwing task; here it ends the tick.
                t.task.run();
            }
        }
    }
}
