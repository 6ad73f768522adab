// Stands in for a Paper server's scheduler: tasks run on the server thread, [tick] by [tick].
package app.fenvevo.stubs.paperhost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class HostScheduler implements BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Consumer<String> log;
    private long now;

    public HostScheduler(Consumer<String> log) {
        this.log = log;
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable work;
        final long period;
        long due;

        Task(Plugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }

        @Override public void cancel() { tasks.remove(this); }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(new Task(plugin, task, now + Math.max(1, delay), -1));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, now + Math.max(1, delay), Math.max(1, period)));
    }

    private Task add(Task task) {
        tasks.add(task);
        return task;
    }

    /** One tick: runs every task that is due; a failing task is logged and the rest still run. */
    public void tick() {
        now++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > now || !tasks.contains(task)) continue;
            if (task.period > 0) task.due = now + task.period;
            else tasks.remove(task);
            try {
                task.work.run();
            } catch (Throwable t) {
                log.accept("Task of " + task.plugin.getName() + " generated an exception: " + t);
            }
        }
    }

    /** What a server does when a plug-in is disabled: its tasks go. */
    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }
}
