// Stand-in for the Bukkit API (stubs/): a task that schedules itself once and can cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitScheduler.Task task;

    public void runTask(JavaPlugin plugin) {
        schedule(plugin, 0, 0, false);
    }

    public void runTaskAsynchronously(JavaPlugin plugin) {
        schedule(plugin, 0, 0, true);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) {
        schedule(plugin, delay, 0, false);
    }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        schedule(plugin, delay, period, false);
    }

    public synchronized void cancel() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        task.cancel();
    }

    private synchronized void schedule(JavaPlugin plugin, long delay, long period, boolean async) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled");
        }
        task = Bukkit.getScheduler().schedule(plugin, this, delay, period, async);
    }
}
