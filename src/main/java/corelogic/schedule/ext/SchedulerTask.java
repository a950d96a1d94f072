/*
 * Wraps a Runnable with a ScheduleParser so a scheduler can ask how long to wait before the next
 * run, run the job inline or on the application's executor, and cancel it. The state and the next
 * date are changed under lock.
 */
package corelogic.schedule.ext;

import fenlevex.CoreApplication;

import java.util.Date;

public class SchedulerTask {
	private static int INIT_SIZE = 2;
	private static int MAX_SIZE  = 4;
	
	final Object lock = new Object();	// 실행중에 lock을 담당
	
	int state = VIRGIN; 				// 동기화에 사용 된다

	static final int VIRGIN    = 0;		// 아직 시작되지 않은 시작
	static final int SCHEDULED = 1;		// 스케쥴 등록된 상테
	static final int EXECUTED  = 2;		// 이미 실행된 상태
	static final int CANCELLED = 3;		// 캔슬된 상태
	
	long nextExecutionTime; 
	
	private Runnable runner;			// 등록된 실행클래서
	private Date nextExecutionDate;
	private ScheduleParser parser; 			// parser
	private boolean isThread;			// 쓰레드로 처리 여부
	
	public SchedulerTask(ScheduleParser parser, Runnable runner) {
		this(parser, runner, false);
	}
	
	/********************************************************************************
	*
	* param parser ScheduleParser
	* param runner Runnable
	*
	*******************************************************************************/
	public SchedulerTask(ScheduleParser parser, Runnable runner, boolean isThread) {
		this.parser = parser;
		this.runner = runner;
		this.isThread = isThread;
		
		// A ScheduleParseException is swallowed, so construction never fails on a bad schedule.
		try {
			parser.parser();
		} catch (ScheduleParser.ScheduleParseException e) {}
	}
	
	/********************************************************************************
	* 동작 메시지 
	* 
	* return : void
	*
	*******************************************************************************/
	public void run() {
		try {
			if (runner != null) {
				// With isThread the runner goes to the application's executor and run returns at
				// once; an exception from the runner or the hand-off is printed, not rethrown.
				if (isThread) CoreApplication.getInstance().getExecutorService().execute(runner);
				else runner.run();
			}	
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}

	/********************************************************************************
	* schedule cancel   
	* 
	* return : boolean
	*
	*******************************************************************************/
	public boolean cancel() {
		synchronized(lock) {
			// True only when the task was SCHEDULED, yet the state becomes CANCELLED either way.
			boolean result = (state == SCHEDULED);
			state = CANCELLED;
			return result;
		}
	}
	
	/********************************************************************************
	* 다음 동작 시간   
	* 
	* return : long
	*
	*******************************************************************************/
	public long scheduledExecutionTime() {
		synchronized (lock) {
			long waittime = parser.getNextWaitTimeFromNow();
			// A wait of -1 means no next time: the task is cancelled but 1000 ms is still
			// returned, so the return value alone does not show cancellation.
			if (waittime == -1) {
				state = CANCELLED;	
				waittime = 1000;  // 임시 처리
			}
			
			nextExecutionDate = new Date(new Date().getTime() + waittime);
			return waittime;
		}
	}
	
	public Date nextExecutionDate() {
		// The field is null until scheduledExecutionTime has run once.
		return (Date)nextExecutionDate.clone();	
	}
}
