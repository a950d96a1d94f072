/*
 * Collects framework events of the "cf.log" scope for one terminal session into a bounded queue
 * that a reader polls through getLogQueue, and retires itself once that reader stops polling.
 * While at least one such collector is registered, System.out and System.err are replaced by
 * LogCmd.PrintWrapper streams. The selector pool drives runSelectJob. After more than three
 * seconds without a getLogQueue call, the job removes the collector from its manager and
 * unregisters it, and if no listener of the scope remains, it puts the original streams back.
 */
package corelogic.servlet.command.cmd.log;

import fenlevex.CoreApplication;
import fenlevex.log.LoggerFactory;
import fenlevex.pool.Selector;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.util.DateTime;

import corelogic.servlet.command.cmd.LogCmd;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LogCollector implements FrameworkEventListener, Selector {

	private static String ID = "cf.log";

	/**
	 * Callers of getLogQueue get this same instance, so anything they remove frees room below the
	 * 7000-entry limit in raiseEvent.
	 */
	private Queue<EventObject> logQue = new ConcurrentLinkedQueue<EventObject>();

	/**
	 * Stays 0 until getLogQueue is first called, so until then runSelectJob measures the gap from
	 * the epoch and treats the collector as idle.
	 */
	private long lastCheckTime = 0;
	private String id = "LogCollector";

	@SuppressWarnings("unused")
	private int seq = 0;
	private static int count = 0;
	private LogCollectorManager mgr;

	/**
	 * Static and filled only while null, so later collectors reuse the streams saved first and
	 * restoring always returns to them.
	 */
	private static PrintStream sysOut;
	private static PrintStream sysErr;

	private transient boolean isRunningFlag = false;
	private String sessionId;

	LogCollector(LogCollectorManager mgr, String sessionId) {
		this.mgr = mgr;
		this.sessionId = sessionId;

		count++;
		this.seq = count;

		// The manager registers this collector only after the constructor returns, so this check
		// sees earlier collectors only; true means the streams are already wrapped.
		if (!CoreApplication.getInstance().getFrameworkEventManager()
				.existEventListener(ID)) {
			if (sysOut == null) {
				sysOut = System.out;
				sysErr = System.err;
			}
			System.setOut(new LogCmd.PrintWrapper(sysOut));
			System.setErr(new LogCmd.PrintWrapper(sysErr));
		}
		this.isRunningFlag = true;
		// The selector pool drives runSelectJob from here on, and the flag set just before is what
		// isRunning reports until that job retires the collector.
		CoreApplication.getInstance().getSelectorPool()
				.addSelector(this, 1000);
	}

	public boolean isRunning() {
		return isRunningFlag;
	}

	public Queue<EventObject> getLogQueue() {
		lastCheckTime = System.currentTimeMillis();
		return logQue;
	}

	public String getEventScopes() {
		return ID;
	}

	public void setEventScopes(String eventScopes) {
	}

	public void setFrameworkEventManager(FrameworkEventManager manager) {
	}

	public void raiseEvent(String eventName, EventObject eventSource) {
		// Events beyond 7000 queued entries are dropped silently, and the event name is not kept,
		// only the event object.
		if (logQue.size() < 7000) {
			logQue.add(eventSource);
		}
	}

    /**
     * Equality and hashCode both use the session id alone, so two collectors for one session count
     * as the same object in hashed collections.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogCollector that = (LogCollector) o;

        return new EqualsBuilder()
                .append(sessionId, that.sessionId)
                .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(sessionId)
                .toHashCode();
    }

	public long runSelectJob() throws InterruptedException {
		long timeGap = System.currentTimeMillis() - lastCheckTime;

		// Example: if getLogQueue was last called at 10000 ms and this runs at 13500, the gap of
		// 3500 exceeds 3000 and the collector retires; at 12500 it returns 2000 and stays.
		if (timeGap > 3000) {
			try {
				if (mgr != null) {
					mgr.removeLogCollector(sessionId);
				}
			} catch (java.lang.IllegalStateException e) {
				// 이미 소멸된 세션인경우 처리하지 않는다.
			}
			// Unregistering before the existence check lets that check tell whether any other
			// collector still listens on "cf.log".
			CoreApplication.getInstance().getFrameworkEventManager()
					.unregistFrameworkEventListener(this);

			if (!CoreApplication.getInstance().getFrameworkEventManager()
					.existEventListener(ID)) {
				System.setOut(sysOut);
				System.setErr(sysErr);
			}
			isRunningFlag = false;
			return -1;
		} else {
			return 2000;
		}
	}

	/**
	 * Forwards each output call to the wrapped stream unless the static TUNING switch, shared by
	 * every instance, is on. The String and Object println overloads also raise a log event first,
	 * whatever TUNING is set to.
	 */
	public static class PrintWrapper extends PrintStream {
		// System.out 을 Wrapper 객체로 대체하여 System.out 로그가 웹에서 보이도록 한다.

		PrintStream wrappedOut;
		public static boolean TUNING = false;

		public PrintWrapper(PrintStream out) {
			super(out);
			this.wrappedOut = out;
		}

		public boolean checkError() {
			return wrappedOut.checkError();
		}

		public void close() {
			wrappedOut.close();
		}

		public void flush() {
			wrappedOut.flush();
		}

		public void print(boolean x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(char x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(char[] x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(double x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(float x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(int x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(long x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(Object x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void print(String x) {
			if (!TUNING)
				wrappedOut.print(x);
		}

		public void println() {
			if (!TUNING)
				wrappedOut.println();
		}

		public void println(boolean x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(char x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(char[] x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(double x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(float x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(int x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(long x) {
			if (!TUNING)
				wrappedOut.println(x);
		}

		public void println(Object x) {

			// The event text joins, with spaces, a yy/MM/dd HH:mm:ss.SSS timestamp, the thread id,
			// the server id, the "<$>" marker and the printed value. Nothing is raised when no
			// logging event manager exists.
			FrameworkEventManager eventMgr = LoggerFactory
					.getFrameworkEventManagerForLogging();
			if (eventMgr != null) {
				LoggerFactory.raiseEventLog(eventMgr, "<$>",
						DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")
								+ " " + LoggerFactory.getThreadId() + " "
								+ LoggerFactory.getServerId() + " "
								+ "<$>" + " " + x);
			}

			if (!TUNING)
				wrappedOut.println(x);

		}

		public void println(String x) {

			FrameworkEventManager eventMgr = LoggerFactory
					.getFrameworkEventManagerForLogging();
			if (eventMgr != null) {
				LoggerFactory.raiseEventLog(eventMgr, "<$>",
						DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")
								+ " " + LoggerFactory.getThreadId() + " "
								+ LoggerFactory.getServerId() + " "
								+ "<$>" + " " + x);
			}

			if (!TUNING)
				wrappedOut.println(x);
		}

		public void write(byte[] x, int y, int z) {
			if (!TUNING)
				wrappedOut.write(x, y, z);
		}

		public void write(int x) {
			if (!TUNING)
				wrappedOut.write(x);
		}
	}

}
