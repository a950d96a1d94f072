/*
 * Writes a stack dump of every live thread to the next command. When any option is given, it
 * instead prints only the threads whose dump text is identical across two snapshots taken one
 * second apart. Each thread is shown as a header line with its id, name, class, state, priority
 * and flags, followed by one tab-indented line per stack frame.
 */
package corelogic.servlet.command.cmd;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.util.HashMap;
import java.util.Map;

public class ThreaddumpCmd extends FrameworkCommand {

	public void println(String msg) {
		// Any option at all, whatever its text, selects the stable-thread mode. options must be
		// non-null here, so setOptions has to have been called first.
		if(options.length==0) {	
			printThreadDump();
		}else {
			printBlockThreadDump();
		}
	}

	private void printThreadDump() {
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stes = e.getValue();
			// getText leaves empty strings for false flags, so a live, non-daemon, uninterrupted
			// thread of priority 5 ends its header with "(5)" followed by three spaces.
			nextCommand.println("#" + t.getId() + " Thread[" + t.getName()
					+ "] " + t.getClass().getName() + " "
					+ t.getState().toString()+ " (" + t.getPriority() + ")"+ " " + getText("daemon",t.isDaemon())+ " " 
					+ getText("dead", !t.isAlive())+ " "+ getText("interrupted",t.isInterrupted()));
			for (StackTraceElement ste : stes) {
				// Frames show class, file and line but no method name, and native frames print a
				// negative line number.
				nextCommand.println("\t" + ste.getClassName() + "("
						+ ste.getFileName() + ":" + ste.getLineNumber() + ")");
			}
		}
	}

	// 1초 간격으로 두 번 덤프하여 변하지 않은 스레드만 출력한다.
	private void printBlockThreadDump() {
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		// Keyed by the Thread object itself, so a thread started between the two snapshots finds
		// no entry, is compared against null and is never printed.
		Map<Thread, String> chkThreadMap = new HashMap<Thread, String>();
		
		for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stes = e.getValue();
			StringBuffer buf = new StringBuffer();
			buf.append("#" + t.getId() + " Thread[" + t.getName()
					+ "] " + t.getClass().getName() + " "
					+ t.getState().toString()+ " (" + t.getPriority() + ")"+ " " + getText("daemon",t.isDaemon())+ " " 
					+ getText("dead", !t.isAlive())+ " "+ getText("interrupted",t.isInterrupted()));
			for (StackTraceElement ste : stes) {
				buf.append("\n\t" + ste.getClassName() + "("
						+ ste.getFileName() + ":" + ste.getLineNumber() + ")");
			}
			chkThreadMap.put(t, buf.toString());
		}
		
		try {
			// An interrupt ends the wait early and is swallowed, so the second snapshot may come
			// sooner than one second.
			Thread.sleep(1000L);
		} catch (Exception e) {
		}

		m = Thread.getAllStackTraces();
		
		for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stes = e.getValue();
			StringBuffer buf = new StringBuffer();
			buf.append("#" + t.getId() + " Thread[" + t.getName()
					+ "] " + t.getClass().getName() + " "
					+ t.getState().toString()+ " (" + t.getPriority() + ")"+ " " + getText("daemon",t.isDaemon())+ " " 
					+ getText("dead", !t.isAlive())+ " "+ getText("interrupted",t.isInterrupted()));
			for (StackTraceElement ste : stes) {
				buf.append("\n\t" + ste.getClassName() + "("
						+ ste.getFileName() + ":" + ste.getLineNumber() + ")");
			}
			
			// The whole text, including state and every frame line, must match exactly; a thread
			// that went from RUNNABLE to WAITING or moved to another line is left out.
			if(buf.toString().equals(chkThreadMap.get(t))) {
				nextCommand.println(buf.toString());
			}
		}
	}
	
	private static String getText(String title, boolean isRight) {
		if(isRight) {
			return title;
		}
		return "";
	}
	
}
