// Stand-in for the Bukkit API (stubs/): a task that schedules itself once and can cancel itself.
package org.bukkit.scheduler;

import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's, this class has no runTaskLaterAsynchronously or runTaskTimerAsynchronously.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(Plugin plugin) {
        return schedule(scheduler -> scheduler.runTask(plugin, this));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return schedule(scheduler -> scheduler.runTaskAsynchronously(plugin, this));
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return schedule(scheduler -> scheduler.runTaskLater(plugin, this, delay));
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(scheduler -> scheduler.runTaskTimer(plugin, this, delay, period));
    }

    public synchronized void cancel() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        task.cancel();
    }

    private synchronized BukkitTask schedule(Function<BukkitScheduler, BukkitTask> how) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled");
        }
        task = how.apply(Bukkit.getScheduler());
        return task;
    }
}
