/*
 * Streams live log events to an admin session. setOptions parses filters on log id, client IP
 * prefix and URI prefix, plus whether to show caller class info. println drains the session's
 * LogCollector queue and prints each event that passes. With class info on, each log line is split
 * into header fields and message and rejoined around caller frames taken from the event's
 * throwable. PrintWrapper forwards to a wrapped stream, can mute output through its static TUNING
 * flag, and raises its println(String) and println(Object) text as "<$>" log events, which println
 * hides unless a mode is set.
 */
package corelogic.servlet.command.cmd;

import fenlevex.log.LoggerFactory;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;
import corelogic.servlet.command.cmd.log.LogCollector;
import corelogic.servlet.command.cmd.log.LogCollectorManager;

import java.io.PrintStream;
import java.util.Queue;

public class LogCmd extends FrameworkCommand{
	
	private String mode = null;
	private boolean printClassInfo = false;
	private String clientIp = null;
	private String uri = null;
	private int printClassDepth = 1;
	
	/**
	 * Keys match by prefix, so "-modeX" also counts as -mode. Setting -mode also turns
	 * printClassInfo on, and a later -printClass:false turns it back off. "base" expands to
	 * S,I,D,W,E. A -classdepth below 1 becomes 1, and a non-number is ignored.
	 */
	@Override
	public void setOptions(String[] options) {
		super.setOptions(options);
		
		if(options==null)return;
		
		for(String option : options){
			String[] items = StringUtil.split(option, ":");
			
			if(items[0].indexOf("-mode") == 0){
				mode = items[1];
				if("base".equals(mode)) {
					mode = "S,I,D,W,E";
				}
				printClassInfo = true;
			}else if(items[0].indexOf("-ip") == 0){
				clientIp = items[1];
			}else if(items[0].indexOf("-uri") == 0){
				uri = items[1];
			}else if(items[0].indexOf("-printClass") == 0){
				if("true".equals(items[1])){
					printClassInfo = true;
				}else if("false".equals(items[1])){
					printClassInfo = false;
				}
			}else if(items[0].indexOf("-classdepth") == 0){
				try{
					printClassDepth = Integer.parseInt(items[1]);
					if(printClassDepth < 1) printClassDepth = 1;
				}catch(NumberFormatException e){
					
				}
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public void println(String msg){
		if(isHelpMode){
			nextCommand.println("사용법: log [-ip:{필터링하고자하는 IP}] [-mode:{필터링하고자 하는 로그모드}] [-uri:{필터링하고자 하는 URI}]  -printClass:true");
			nextCommand.println("ex: log -ip:203.0.113.1 -mode:I,D,Q -uri:/base/setup");
			return;
		}
		
		// A collector that has stopped running is removed and nothing is printed; otherwise queued
		// events are polled until the queue is empty.
		LogCollector lc = LogCollectorManager.getInstance().getLogCollector(session);

		if(!lc.isRunning()){
			LogCollectorManager.getInstance().removeLogCollector(session);
			return;
		}
		
		Queue<EventObject> logQue = lc.getLogQueue();
		
		String logId;
		while(!logQue.isEmpty()){
			EventObject event = logQue.poll();
			
			if(event==null)continue;
			
			boolean isProcess = true;
			
			logId = (String)event.get("id");
			logId = StringUtil.replaceStr(logId, "<", "");
			logId = StringUtil.replaceStr(logId, ">", "");
			
			// "*" passes every id; otherwise the id must occur in the mode string, so "I,D,Q"
			// passes "D" and drops "W". With no mode, only the id "$" (or an empty id) is dropped,
			// which hides PrintWrapper's "<$>" events.
			if(mode != null){
				if(!"*".equals(mode)){
					if(mode.indexOf(logId)<0){
						isProcess = false;
					}
				}
			}else{
				if("$".indexOf(logId)==0){
					isProcess = false;
				}
			}
			
			if(isProcess && clientIp!=null){
				// "me" is replaced by the session's clientIp attribute on first use, and the field
				// keeps that value for later events.
				if("me".equals(clientIp)){
					clientIp = (String)session.getAttribute("clientIp");
				}
				
				String accessIp = (String)event.get("ip");
				if(!StringUtil.hasLength(accessIp)){
					isProcess = false;
				}else if(accessIp.indexOf(clientIp)!=0){
					isProcess = false;
				}
			}
			
			if(isProcess && uri!=null){
				String accessUri = (String)event.get("uri");
				if(!StringUtil.hasLength(accessUri)){
					isProcess = false;
				}else if(accessUri.indexOf(uri)!=0){
					isProcess = false;
				}
			}
			
			if(isProcess){
				String logText = (String)event.get("cf.df");
				
				// With class info on, a line that getSimpleLog cannot split is dropped rather than
				// printed raw.
				if(printClassInfo){
					String[] logs = getSimpleLog(logText);
					
					if(logs!=null){
						String clsInfo = getClassTraceInfo(event, printClassDepth);
						
						logText = logs[0] + COL_DELIMITER + logs[1] + COL_DELIMITER + logs[2] + COL_DELIMITER + logs[3] + COL_DELIMITER + clsInfo + COL_DELIMITER + logs[4];
						nextCommand.println(logText);
					}
				}else{
					nextCommand.println(logText);
				}
			}
		}
	}
	
	/**
	 * Keeps four fields and the message. For "x 1 2 3 <I> msg", the text up to the first '>' loses
	 * its first token and splits into [1, 2, 3, <I>], and "msg" is the message. A leading "<tag>"
	 * on the message is stripped too. No '>' or fewer than four fields causes an index error,
	 * which returns null.
	 */
	private static String[] getSimpleLog(String logText){
		int p = logText.indexOf(">");
		
		try{
			String prePart = logText.substring(0, p+1);
			String nextPart = logText.substring(p+1).trim();
			
			int p2 = prePart.indexOf(" ");
			prePart = prePart.substring(p2).trim();

			String[] pres = StringUtil.split(prePart, " ");
			
			if(nextPart.indexOf("<") == 0){
				p2 = nextPart.indexOf(">");
				
				if(p2>0){
					nextPart = nextPart.substring(p2+1).trim();
				}
			}
			return new String[]{pres[0] ,pres[1] ,pres[2] ,pres[3] , nextPart}; 
		}catch(IndexOutOfBoundsException ioe){
			return null;
		}
	}
	
	/**
	 * Frames 0 and 1 are skipped and depth frames are taken from index 2, so depth 1 gives only
	 * s[2]; a shorter trace stops early. Each frame is written as "class : line", one per line,
	 * with a space added after "__" and before "$".
	 */
	private static String getClassTraceInfo(EventObject event, int depth){
		Throwable throwable = (Throwable)event.get("throwable");
		
		StackTraceElement[] s = throwable.getStackTrace();
		
		StringBuilder classNames = new StringBuilder();
		
		int maxCount = depth + 2;
		String callingClassName;
		int lineNumer;
		for(int i=2 ; i<maxCount ; i++){
			
			try{
				callingClassName = s[i].getClassName();
				lineNumer = s[i].getLineNumber();
				
				if(classNames.length() > 0){
					classNames.append("\n");
				}
				
				callingClassName = StringUtil.replaceStr(callingClassName, "__", "__ ");
				callingClassName = StringUtil.replaceStr(callingClassName, "$", " $");
				classNames.append(callingClassName).append(" : ").append(lineNumer);
			}catch(ArrayIndexOutOfBoundsException e){
				break;
			}
		}

		return classNames.toString();
	}
	
	/**
	 * Each override calls wrappedOut directly; while TUNING is true the output methods return
	 * without writing, but checkError, close and flush always pass through.
	 */
	public static class PrintWrapper extends PrintStream{
		PrintStream wrappedOut;
		
		/**
		 * Static, so one assignment mutes or restores every PrintWrapper at once.
		 */
		public static boolean TUNING = false;

		public PrintWrapper(PrintStream out) {
			super(out);
			wrappedOut = out;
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
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(char x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(char[] x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(double x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(float x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(int x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(long x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(Object x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void print(String x) {
			if(TUNING)return;
			wrappedOut.print(x);
		}

		public void println() {
			if(TUNING)return;
			wrappedOut.println();
		}

		public void println(boolean x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(char x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(char[] x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(double x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(float x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(int x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(long x) {
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(Object x) {
			// The event is raised before the TUNING check, so the text still reaches the log
			// collectors while console output is muted. It is sent under id "<$>" as a timestamp,
			// thread id, server id and "<$>" marker followed by x, and only when a logging event
			// manager exists.
			FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
			if(eventMgr!=null){
				LoggerFactory.raiseEventLog(eventMgr, "<$>" , DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS") + " " + LoggerFactory.getThreadId() + " " + LoggerFactory.getServerId() + " " 
						+ "<$> " + x );
			}
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void println(String x) {
			FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
			if(eventMgr!=null){
				LoggerFactory.raiseEventLog(eventMgr, "<$>" , DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS") + " " + LoggerFactory.getThreadId() + " " + LoggerFactory.getServerId() + " " 
						+ "<$> " + x );
			}
			if(TUNING)return;
			wrappedOut.println(x);
		}

		public void write(byte[] x, int y, int z) {
			if(TUNING)return;
			wrappedOut.write(x, y, z);
		}

		public void write(int x) {
			if(TUNING)return;
			wrappedOut.write(x);
		}
	}
}
