package fenlevex.pool;

import fenlevex.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs Selector jobs on worker threads (minThreads started at once, at most maxThreads). A delayed
 * job waits in the timer's delay queue and only takes a worker thread when it is due.
 */
public class SelectorPool {

    private final ThreadPoolExecutor workers;

    private final ScheduledThreadPoolExecutor timer;

    private final AtomicInteger running = new AtomicInteger();

    private volatile boolean stopped = false;

    public SelectorPool(String name, int minThreads, int maxThreads) {
        // The queue is unbounded, and ThreadPoolExecutor adds threads beyond core only when its
        // queue is full; core is therefore maxThreads, or the pool would never grow past it.
        workers = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                threads(name));
        // Idle threads end after 60 s, the prestarted ones too, so minThreads are held only at
        // start.
        workers.allowCoreThreadTimeOut(true);
        for (int i = 0; i < minThreads; i++) {
            workers.prestartCoreThread();
        }
        // One timer thread only hands due jobs to the workers, so a slow job never delays another
        // job's timing.
        timer = new ScheduledThreadPoolExecutor(1, threads(name + "-timer"));
    }

    private static ThreadFactory threads(final String name) {
        final AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Runs the job as soon as a thread is free. */
    public void addSelector(Selector selector) {
        if (stopped) {
            return;
        }
        try {
            workers.execute(() -> run(selector));
        } catch (RejectedExecutionException e) {
            // the pool is stopping
        }
    }

    /** Runs the job after delay ms. */
    public void addSelector(Selector selector, long delay) {
        if (stopped) {
            return;
        }
        try {
            // When due, the job goes through addSelector, which checks stopped again.
            timer.schedule(() -> addSelector(selector), delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // the pool is stopping
        }
    }

    private void run(Selector selector) {
        long next;
        // Counts only jobs inside runSelectJob; the finally lowers it on a throw too.
        running.incrementAndGet();
        try {
            next = selector.runSelectJob();
        } catch (InterruptedException e) {
            return;
        } catch (Throwable t) {
            Logger.warn.println("<f:SelectorPool> job ended by error:" + selector.getClass().getName(), t);
            return;
        } finally {
            running.decrementAndGet();
        }
        // Rescheduled only on a normal return above 0; 0 or less ends the job.
        if (next > 0) {
            addSelector(selector, next);
        }
    }

    /** Drops waiting jobs, waits up to timeout ms for running ones, then interrupts them. */
    public void stopWaitingJob(long timeout) {
        // Set first, so jobs still running cannot reschedule themselves.
        stopped = true;
        // Drops delayed jobs that are not yet due.
        timer.shutdownNow();
        workers.shutdown();
        try {
            if (!workers.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException e) {
            workers.shutdownNow();
        }
    }

    public int getJobQueueSize() {
        // Jobs waiting for a thread plus delayed jobs not yet due.
        return workers.getQueue().size() + timer.getQueue().size();
    }

    public int getPoolThreadSize() {
        return workers.getPoolSize();
    }

    public int getRunningObjectCount() {
        return running.get();
    }
}
