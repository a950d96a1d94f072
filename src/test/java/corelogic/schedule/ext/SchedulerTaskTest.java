/*
 * Checks how SchedulerTask turns a five-field schedule expression into its next run time, cancels
 * itself on an expression it cannot use, and runs its Runnable either inline or on an executor.
 * The Scheduler tests run real tasks on the scheduler thread, using a parser whose wait is fixed
 * at 20 ms so that several runs fit into a short sleep. They also check that a cancelled task or a
 * cancelled scheduler runs nothing more, and that a cancelled scheduler accepts no new task.
 */
package corelogic.schedule.ext;

import static java.util.Calendar.*;
import static org.junit.jupiter.api.Assertions.*;

import fenlevex.TestApp;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class SchedulerTaskTest {

    /** The task's next date is the first minute after now that the predicate accepts. */
    private static void assertNext(String expression, Predicate<Calendar> match) {
        // A null Runnable is enough here, because only the computed times are read.
        SchedulerTask task = new SchedulerTask(new ScheduleParser(expression), null);
        assertTrue(task.scheduledExecutionTime() > 0, expression);
        Calendar c = Calendar.getInstance();
        // Zeroing seconds and milliseconds keeps the search on whole minutes, and adding a minute
        // before the first test keeps the result strictly after now: at 10:07:42 the first
        // candidate is 10:08:00.
        c.set(SECOND, 0);
        c.set(MILLISECOND, 0);
        do {
            c.add(MINUTE, 1);
        } while (!match.test(c));
        // The delta lets the task's time and the computed time differ by up to one second.
        assertEquals(c.getTimeInMillis(), task.nextExecutionDate().getTime(), 1000, expression);
    }

    @Test
    void nextExecutionFollowsTheExpression() {
        assertNext("* * * * *", c -> true);
        assertNext("30 * * * *", c -> c.get(MINUTE) == 30);
        assertNext("0 5 * * *", c -> c.get(MINUTE) == 0 && c.get(HOUR_OF_DAY) == 5);
        assertNext("0 0 1 * *", c -> c.get(MINUTE) == 0 && c.get(HOUR_OF_DAY) == 0 && c.get(DAY_OF_MONTH) == 1);
        assertNext("0 0 1 3 *", c -> c.get(MINUTE) == 0 && c.get(HOUR_OF_DAY) == 0 && c.get(DAY_OF_MONTH) == 1 && c.get(MONTH) == MARCH);
        assertNext("0 0 * * 0", c -> c.get(MINUTE) == 0 && c.get(HOUR_OF_DAY) == 0 && c.get(DAY_OF_WEEK) == SUNDAY);
        // Minute % 30 == 15 accepts exactly 15 and 45 within an hour, hours run from 9 to 17
        // inclusive, and Saturday and Sunday are left out.
        assertNext("15,45 9-17 * * 1-5", c -> (c.get(MINUTE) % 30 == 15) && c.get(HOUR_OF_DAY) >= 9 && c.get(HOUR_OF_DAY) <= 17
                && c.get(DAY_OF_WEEK) != SATURDAY && c.get(DAY_OF_WEEK) != SUNDAY);
        // day of month and day of week both given: either one
        assertNext("0 0 13 * 5", c -> c.get(MINUTE) == 0 && c.get(HOUR_OF_DAY) == 0 && (c.get(DAY_OF_MONTH) == 13 || c.get(DAY_OF_WEEK) == FRIDAY));
    }

    @Test
    void badOrImpossibleExpressionCancelsTheTask() {
        // Each entry breaks one rule: minute 60 is out of range, day of month 0, weekday 7, the
        // range 5-1 is reversed, x is not a number, there are only four fields, and February 30
        // matches no date.
        for (String bad : new String[] {"60 * * * *", "* * 0 * *", "* * * * 7", "5-1 * * * *", "x * * * *", "* * * *", "0 0 30 2 *"}) {
            SchedulerTask task = new SchedulerTask(new ScheduleParser(bad), null);
            // Construction does not throw; the task keeps the failure as CANCELLED and reports a
            // scheduled time of 1000.
            assertEquals(1000, task.scheduledExecutionTime(), bad);
            assertEquals(SchedulerTask.CANCELLED, task.state, bad);
        }
        // Only parser() itself throws the parse error.
        assertThrows(ScheduleParser.ScheduleParseException.class, () -> new ScheduleParser("60 * * * *").parser());
    }

    @Test
    void cancelStopsAScheduledTask() {
        SchedulerTask task = new SchedulerTask(new ScheduleParser("* * * * *"), null);
        // The state is set by hand so that cancel has a scheduled task to stop; the second cancel
        // returns false because the task is already cancelled.
        task.state = SchedulerTask.SCHEDULED;
        assertTrue(task.cancel());
        assertEquals(SchedulerTask.CANCELLED, task.state);
        assertFalse(task.cancel());
    }

    @Test
    void runsTheRunnableInlineOrOnTheExecutor() throws Exception {
        Thread[] ran = new Thread[1];
        // The count is two because the inline run and the executor run each count down once, so
        // the await below succeeds only after the second run.
        CountDownLatch done = new CountDownLatch(2);
        Runnable runner = () -> {
            ran[0] = Thread.currentThread();
            done.countDown();
        };
        new SchedulerTask(new ScheduleParser("* * * * *"), runner).run();
        assertSame(Thread.currentThread(), ran[0]);

        // The executor run needs the application started; ran[0] is cleared so that the assertion
        // below sees only the executor's thread.
        TestApp.start();
        ran[0] = null;
        new SchedulerTask(new ScheduleParser("* * * * *"), runner, true).run();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ran[0]);
    }

    /** A "* * * * *" parser whose next wait is always 20 ms. */
    private static ScheduleParser every20ms() {
        // Overriding only the wait keeps the real parsing of the expression but lets a test see
        // several runs within a fraction of a second.
        return new ScheduleParser("* * * * *") {
            @Override
            public long getNextWaitTimeFromNow() {
                return 20;
            }
        };
    }

    @Test
    void schedulerRunsTasksAgainOnItsThreadUntilCancelled() throws Exception {
        Scheduler scheduler = new Scheduler();
        List<Thread> ran = new CopyOnWriteArrayList<Thread>();
        SchedulerTask task = new SchedulerTask(every20ms(), () -> ran.add(Thread.currentThread()));
        scheduler.schedule(task);
        // Scheduling a task that is already scheduled throws.
        assertThrows(IllegalStateException.class, () -> scheduler.schedule(task));
        // Polls for up to 2 seconds (200 × 10 ms) until two runs are recorded; the name of the
        // second run's thread shows it ran on the scheduler's own thread.
        for (int i = 0; i < 200 && ran.size() < 2; i++) Thread.sleep(10);
        assertEquals("Scheduler", ran.get(1).getName());
        assertTrue(task.cancel());
        // The 50 ms pause lets a run already under way finish; the count is then taken, and the
        // next 100 ms, five 20 ms periods, must add no run.
        Thread.sleep(50);
        int runs = ran.size();
        Thread.sleep(100);
        assertEquals(runs, ran.size());

        AtomicInteger other = new AtomicInteger();
        scheduler.schedule(new SchedulerTask(every20ms(), other::incrementAndGet));
        // Cancelling the scheduler right after scheduling keeps the new task from ever running,
        // and the cancelled scheduler then refuses further tasks.
        scheduler.cancel();
        Thread.sleep(100);
        assertEquals(0, other.get());
        assertThrows(IllegalStateException.class, () -> scheduler.schedule(new SchedulerTask(every20ms(), null)));
    }

    @Test
    void schedulerDropsATaskWithoutANextTime() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        SchedulerTask task = new SchedulerTask(new ScheduleParser("x * * * *"), runs::incrementAndGet);
        new Scheduler().schedule(task);
        // About 1.2 seconds gives the scheduler time to take up the task; because it has no next
        // time, it is dropped and cancelled without a run.
        Thread.sleep(1200);
        assertEquals(0, runs.get());
        assertEquals(SchedulerTask.CANCELLED, task.state);
    }
}
