package com.sytalia.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's background tasks (the tracking reports), at once or after a delay.
 */
public class TaskScheduler {

    private static TaskScheduler instance;

    /**
     * With two threads, at most two tasks run at once and the rest wait in the queue.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void schedule(Runnable task) {
        executor.execute(task);
    }

    public void schedule(Runnable task, long delayMs) {
        // The delay counts from this call. A zero or negative delay runs the task as soon as a
        // thread is free.
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * A task run again after a failure.
     */
    public static class RetryTask implements Runnable {
        private final Runnable task;

        public RetryTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }
}
