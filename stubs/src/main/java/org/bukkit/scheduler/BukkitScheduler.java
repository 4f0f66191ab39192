// Stand-in for the Bukkit API (stubs/): runs plugins' tasks. Time goes in ticks, one each tick() on the server's
// main thread (every 50 ms on the stand-in server). Sync tasks run in tick(); async tasks wait their ticks there,
// then run on a thread pool. A disabled plugin can schedule nothing.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    static final class Task {
        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(JavaPlugin plugin, Runnable runnable, long nextTick, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }

        void cancel() {
            cancelled = true;
        }

        private void run() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                plugin.getLogger().log(Level.WARNING, "A task threw an exception", e);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, 0, false);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period, true);
    }

    /** Schedules a task to run after delay ticks (at least one), then every period ticks when period is above 0. */
    synchronized Task schedule(JavaPlugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext();) {
                Task task = iterator.next();
                if (task.cancelled) {
                    iterator.remove();
                } else if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextTick += task.period;
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(task::run);
            } else {
                task.run();
            }
        }
    }
}
