// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Main-thread tasks wait for the tick they are due in; asynchronous ones run at once on a pool. */
final class StubScheduler implements BukkitScheduler {
    /**
     * Queues main-thread tasks by due tick and then by scheduling order, runs them when tick() is
     * called, and runs asynchronous tasks on daemon pool threads.
     */
    private final StubServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong(Task::dueTick).thenComparingLong(Task::order));
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private long order;

    StubScheduler(StubServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    /** A delay under one tick still waits for the next tick. */
    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1L, delayTicks), order++);
        queue.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task, -1L, 0L);
        // The task starts on the pool at once, without waiting for a tick, unlike Bukkit's
        // scheduler, which hands an asynchronous task to its pool on the next tick.
        pool.execute(() -> scheduled.run(server));
        return scheduled;
    }

    /** Advances one tick and runs every task due by then, on the calling thread (the main thread). */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().dueTick() <= currentTick) due.add(queue.poll());
        }
        due.forEach(task -> task.run(server));
    }

    synchronized void cancelTasks(Plugin plugin) {
        // Only queued main-thread tasks are removed; an asynchronous task is not in the queue, so
        // it is not removed here.
        queue.removeIf(task -> task.getOwner() == plugin);
    }

    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable body;
        private final long dueTick;
        private final long order;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long dueTick, long order) {
            this.owner = owner;
            this.body = body;
            this.dueTick = dueTick;
            this.order = order;
        }

        long dueTick() { return dueTick; }
        long order() { return order; }

        void run(StubServer server) {
            if (cancelled || !owner.isEnabled()) return;
            try {
                body.run();
            } catch (RuntimeException | Error error) {
                server.log(Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task: " + error);
            }
        }

        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }
}
