// The stand-in server's scheduler (stubs/), a Bukkit BukkitScheduler: runs plugins' tasks. Time goes in ticks, one
// each tick() on the server's main thread (every 50 ms on the stand-in server). Sync tasks run in tick(); async tasks
// wait their ticks there, then run on a thread pool. A disabled plugin can schedule nothing.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long nextTick, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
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

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    /** Schedules a task to run after delay ticks (at least one), then every period ticks when period is above 0. */
    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, so a catch for that type would not
            // match this IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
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
                    // A timer with period 0 runs only once here, whereas CraftBukkit's scheduler
                    // repeats it every tick.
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
