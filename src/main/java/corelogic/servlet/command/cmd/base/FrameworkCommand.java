package corelogic.servlet.command.cmd.base;

import java.io.Serializable;

/**
 * 명령어 추상 클래스
 */
public abstract class FrameworkCommand implements Serializable{

	protected String ROW_STRONG="^STR";		// 라인의 굵게
	protected String COL_DELIMITER="\t_\t";		// 컬럼 구분자

	protected FrameworkCommand nextCommand;				// 후행 명령어
	protected String[] options;						// 명령어 옵션
	/**
	 * Transient, so a deserialized command has no session until one is set again.
	 */
	protected transient TerminalSession session;				// 세션
	protected boolean isHelpMode=false;				// --help 옵션 값

	/**
	 * 후행 명령어를 설정하는 메서드
	 * @param cmd 후행 명령어 객체
	 */
	public void setNextFrameworkCommand(FrameworkCommand cmd) {
		this.nextCommand = cmd;
	}
	
	/**
	 * 옵션을 설정하는 메서드
	 * @param options 옵션 배열
	 */
	public void setOptions(String[] options) {
		this.options=options;
		// Only a leading --help turns on help mode; once set, the flag is never cleared by a later
		// call.
		if(options!=null && options.length>0 && "--help".equals(options[0])) {
			isHelpMode=true;
		}
	}

	public void setTerminalSession(TerminalSession session) {
		this.session=session;
	}
	
	/**
	 * 상태 정보 반환 여부를 반환하는 메서드
	 * @return 상태 정보 반환 여부 (true/false)
	 */
	public boolean isStateful() {
		// Subclasses return true to ask that their state be kept.
		return false;
	}
	
	/**
	 * 명령어 실행 메서드
	 * @param msg 입력 라인
	 */
	abstract public void println(String msg); 	// 라인단위 입력을 받아 처리한다.

	/**
	 * 후행 명령어에 종료를 전달한다.
	 */
	public void end() {
		// Passes end down the chain; the last command stops it because it has no successor.
		if(nextCommand!=null) nextCommand.end();
	}
}
