package corelogic.schedule.ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs SchedulerTasks at the times of their expressions, in the manner of java.util.Timer: one
 * daemon thread waits for the earliest task, runs it (SchedulerTask.run) and sets its next time.
 * A cancelled task, or one whose expression has no next time, is dropped.
 */
public class Scheduler {
	private final List<SchedulerTask> queue = new ArrayList<SchedulerTask>();
	private boolean cancelled;

	public Scheduler() {
		Thread thread = new Thread(this::mainLoop, "Scheduler");
		thread.setDaemon(true);
		thread.start();
	}

	/** Schedules a new task; a task already scheduled or cancelled is refused. */
	public void schedule(SchedulerTask task) {
		synchronized (queue) {
			if (cancelled) throw new IllegalStateException("Scheduler already cancelled.");
			// Locks are taken queue first, then task, here and in mainLoop alike.
			synchronized (task.lock) {
				if (task.state != SchedulerTask.VIRGIN) throw new IllegalStateException("Task already scheduled or cancelled");
				task.state = SchedulerTask.SCHEDULED;
			}
			// scheduledExecutionTime is taken as a delay from now, not as an absolute time.
			task.nextExecutionTime = System.currentTimeMillis() + task.scheduledExecutionTime();
			queue.add(task);
			// Wakes the loop so a task due earlier than the one it waits for is picked.
			queue.notify();
		}
	}

	/** Stops the thread and drops every task. */
	public void cancel() {
		synchronized (queue) {
			cancelled = true;
			queue.clear();
			queue.notify();
		}
	}

	private void mainLoop() {
		try {
			while (true) {
				SchedulerTask task;
				synchronized (queue) {
					while (queue.isEmpty() && !cancelled) queue.wait();
					if (cancelled) return;
					task = Collections.min(queue, Comparator.comparingLong(t -> t.nextExecutionTime));
					synchronized (task.lock) {
						if (task.state == SchedulerTask.CANCELLED) {
							queue.remove(task);
							continue;
						}
					}
					long wait = task.nextExecutionTime - System.currentTimeMillis();
					if (wait > 0) {
						// The wait ends early on any schedule or cancel; the loop then picks the
						// earliest task again.
						queue.wait(wait);
						continue;
					}
				}
				// Runs outside the queue lock, so schedule and cancel are not held up by a long
				// task; an exception from run is not caught here.
				task.run();
				long next = task.scheduledExecutionTime();
				synchronized (queue) {
					// The next time counts from the end of the run, not from the time it was due.
					task.nextExecutionTime = System.currentTimeMillis() + next;
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
