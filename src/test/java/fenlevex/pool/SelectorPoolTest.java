/*
 * Tests SelectorPool, which runs jobs that return how many milliseconds to wait before their next
 * run, or -1 to stop. addSelector can take a first delay. The tests show that a delayed job waits
 * without blocking the pool's thread, and that stopWaitingJob drops waiting jobs. Timings are
 * checked with some slack for timer jitter.
 */
package fenlevex.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SelectorPoolTest {

    /**
     * A new pool is built for each test and stopped after it, so jobs do not carry over between
     * tests.
     */
    private final SelectorPool pool = new SelectorPool("test", 1, 1);

    @AfterEach
    void stop() {
        pool.stopWaitingJob(1000);
    }

    @Test
    void runsAgainAfterReturnedMillisUntilMinusOne() throws Exception {
        List<Long> runs = new CopyOnWriteArrayList<Long>();
        CountDownLatch done = new CountDownLatch(3);
        long start = System.currentTimeMillis();
        pool.addSelector(() -> {
            runs.add(System.currentTimeMillis());
            done.countDown();
            // This returns 200 after the first and second runs and -1 after the third, so the job
            // runs exactly three times.
            return runs.size() < 3 ? 200L : -1L;
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(runs.get(0) - start < 150, "first run at once");
        assertTrue(runs.get(1) - runs.get(0) >= 190 && runs.get(2) - runs.get(1) >= 190, runs.toString());
        // The extra wait shows that no fourth run follows the -1.
        Thread.sleep(400);
        assertEquals(3, runs.size());
    }

    @Test
    void delayedJobWaitsWithoutHoldingTheThread() throws Exception {
        List<Long> delayed = new CopyOnWriteArrayList<Long>();
        long start = System.currentTimeMillis();
        pool.addSelector(() -> {
            delayed.add(System.currentTimeMillis());
            // With -1 the delayed job runs once, 500 ms after it was added.
            return -1L;
        }, 500L);
        CountDownLatch now = new CountDownLatch(1);
        pool.addSelector(() -> {
            now.countDown();
            return -1L;
        });
        // The second job runs within 300 ms although the delayed job was added first, so the
        // delayed job is not occupying the thread.
        assertTrue(now.await(300, TimeUnit.MILLISECONDS), "the one thread is free while the delayed job waits");
        assertTrue(delayed.isEmpty());
        // The one queued job is the delayed job still waiting.
        assertEquals(1, pool.getJobQueueSize());
        Thread.sleep(800);
        assertEquals(1, delayed.size());
        assertTrue(delayed.get(0) - start >= 490);
    }

    @Test
    void stopWaitingJobDropsWaitingJobs() throws Exception {
        List<Long> runs = new CopyOnWriteArrayList<Long>();
        pool.addSelector(() -> {
            runs.add(System.currentTimeMillis());
            return -1L;
        }, 200L);
        // After stopWaitingJob, both the waiting job and the job added after it never run.
        pool.stopWaitingJob(1000);
        pool.addSelector(() -> {
            runs.add(0L);
            return -1L;
        });
        Thread.sleep(400);
        assertTrue(runs.isEmpty());
    }
}
