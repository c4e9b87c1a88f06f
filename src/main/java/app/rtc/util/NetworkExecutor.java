/*
 * A process-wide pool of three daemon threads for background and delayed work, plus a Handler on
 * the main looper for UI-thread dispatch. Every task submitted to the pool is wrapped so that any
 * throwable is logged before it propagates. runOnMainThread runs the task inline when the caller
 * is already on the main thread, and otherwise posts it. All state is static and is created when
 * the class is first used.
 */
package app.rtc.util;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background execution for network work and main-thread dispatch.
 */
public abstract class NetworkExecutor {
    /**
     * Declared before scheduler so it is initialized before any thread can be named. Numbering
     * starts at 1.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger(1);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ScheduledThreadPoolExecutor scheduler = createScheduler();

    private static ScheduledThreadPoolExecutor createScheduler() {
        // The core size of 3 is the fixed thread count. Tasks beyond three wait in the queue.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3, createThreadFactory());
        // Cancelled futures are removed from the queue at once, instead of waiting there until
        // their delay expires.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static ThreadFactory createThreadFactory() {
        return runnable -> newThread(runnable);
    }

    private static Thread newThread(Runnable r) {
        // The first thread is named "VodkaNetwork-1". Daemon threads do not keep the process
        // alive.
        Thread t = new Thread(r, "VodkaNetwork-" + threadCounter.getAndIncrement());
        t.setDaemon(true);
        return t;
    }

    private static Runnable wrapSafely(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                Logger.exception(t, "Uncaught throwable on network thread");
                // The pool captures the rethrown throwable in the task's future rather than
                // killing the thread, so the log entry is often its only visible trace. For
                // fixed-delay tasks, the throw also cancels every later run.
                throw t;
            }
        };
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs synchronously, so its effects are visible before this call returns. The posted
            // path runs later, in main-queue order.
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void execute(Runnable runnable) {
        scheduler.execute(wrapSafely(runnable));
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return scheduler.schedule(wrapSafely(runnable), delay, unit);
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable,
                                                            long initialDelay,
                                                            long delay,
                                                            TimeUnit unit) {
        // The delay is measured from the end of one run to the start of the next, so a slow run
        // pushes back the next one.
        return scheduler.scheduleWithFixedDelay(wrapSafely(runnable), initialDelay, delay, unit);
    }


}
