/*
 * update feeds raw voice-activity flags into the debouncer. A true goes through markSpeaking,
 * which cancels any pending timeout and notifies once on the off-to-on edge. A false goes through
 * schedulePending, which arms at most one timeout on the injected Scheduler. The timeout runs
 * expire on the scheduler's thread, so true and false notifications may arrive on different
 * threads. State lives in three atomics instead of a lock, and each path re-checks them because
 * updates and timeouts can interleave.
 */
package com.ixtefen.android.vodka.engine;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Debounces speaking. true is reported at once; false only after hangoverMs with no new true. A
 * generation counter invalidates a scheduled timeout when speech resumes or reset() runs.
 */
final class SpeakingDebouncer {

    interface ChangeListener {
        void onChanged(boolean speaking);
    }

    /**
     * Same shape as ScheduledExecutorService.schedule, so an executor's method reference fits, and
     * tests can supply their own timing.
     */
    interface Scheduler {
        ScheduledFuture<?> schedule(Runnable task, long delayMs, TimeUnit unit);
    }

    private static final class PendingCheck {
        /**
         * The generation this check was armed under; expire compares it with the current
         * generation.
         */
        final long generation;
        /**
         * Set only after schedule returns, so a very fast timeout can run while it is still null.
         * expire never reads it.
         */
        volatile ScheduledFuture<?> future;

        PendingCheck(long generation) {
            this.generation = generation;
        }
    }

    private final ChangeListener listener;
    private final Scheduler scheduler;

    /**
     * Read only when a timeout is armed, so setHangover affects later timeouts only.
     */
    private volatile long hangoverMs = 500L;
    private final AtomicBoolean speaking = new AtomicBoolean(false);
    private final AtomicReference<PendingCheck> pendingTask = new AtomicReference<>();
    private final AtomicLong generation = new AtomicLong();

    SpeakingDebouncer(ChangeListener listener, Scheduler scheduler) {
        this.listener = listener;
        this.scheduler = scheduler;
    }

    boolean isSpeaking() {
        return speaking.get();
    }

    /**
     * Clears speaking without notifying the listener.
     */
    void reset() {
        // Cancelling and then bumping the generation invalidates a timeout even if it is already
        // running.
        cancelPending();
        generation.incrementAndGet();
        speaking.set(false);
    }

    void setHangover(long hangoverMs) {
        this.hangoverMs = hangoverMs;
    }

    void update(boolean isSpeaking) {
        if (isSpeaking) {
            markSpeaking();
        } else {
            // A false that arrives while a timeout is pending is ignored, so the hangover counts
            // from the first false. Example with 500 ms: true at 0 notifies, and false at 100 arms
            // a timeout for 600. A true at 300 then cancels it silently, and false at 400 arms one
            // for 900. With no further true, false is reported at 900.
            schedulePending();
        }
    }

    private void cancelPending() {
        PendingCheck previous = pendingTask.getAndSet(null);
        if (previous != null && previous.future != null) {
            // cancel(false) does not interrupt a timeout that is already running. Such a run is
            // stopped instead by the generation and pending checks in expire.
            previous.future.cancel(false);
        }
    }

    private void schedulePending() {
        // At most one pending timeout, and only while speaking.
        if (!speaking.get() || pendingTask.get() != null) {
            return;
        }
        long gen = generation.incrementAndGet();
        PendingCheck pending = new PendingCheck(gen);
        ScheduledFuture<?> future = scheduler.schedule(() -> onTimeout(pending), hangoverMs, TimeUnit.MILLISECONDS);
        pending.future = future;
        // Another thread installed a timeout first, so this one is cancelled.
        if (!pendingTask.compareAndSet(null, pending)) {
            future.cancel(false);
            return;
        }
        // The generation moved while scheduling (speech resumed or reset), so this timeout is
        // withdrawn if still installed.
        if (generation.get() != gen) {
            if (pendingTask.compareAndSet(pending, null)) {
                future.cancel(false);
            }
        }
    }

    private void onTimeout(PendingCheck pending) {
        expire(pending);
    }

    /**
     * Fires only if no newer generation exists and this check is still the pending one; the
     * listener then gets false exactly once.
     */
    private void expire(PendingCheck pending) {
        if (generation.get() != pending.generation) {
            return;
        }
        if (!pendingTask.compareAndSet(pending, null)) {
            return;
        }
        // If speaking is already false, nothing is reported.
        if (speaking.getAndSet(false)) {
            listener.onChanged(false);
        }
    }

    private void markSpeaking() {
        cancelPending();
        generation.incrementAndGet();
        // compareAndSet notifies only on the false-to-true edge, so repeated true updates stay
        // silent.
        if (speaking.compareAndSet(false, true)) {
            listener.onChanged(true);
        }
    }
}
