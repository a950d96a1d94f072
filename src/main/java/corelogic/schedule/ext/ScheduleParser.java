/*
 * Parses a five-field cron expression into one BitSet per field and finds the wait until the next
 * matching minute. The search moves a Calendar forward by whole months, days or hours when that
 * unit cannot match, and by single minutes only inside a matching hour.
 */
package corelogic.schedule.ext;

import java.util.BitSet;
import java.util.Calendar;

/********************************************************************************
* cron 형식의 스케쥴 식: "분 시 일 월 요일" (요일 0-6, 0 = 일요일)
* 각 항목은 *, 값, 범위(a-b) 또는 이들의 쉼표 목록이다. 일과 요일이 모두 지정되면 어느 한쪽이 맞을 때 실행한다.
*******************************************************************************/
public class ScheduleParser {
	private static final int[] MIN = {0, 0, 1, 1, 0};
	private static final int[] MAX = {59, 23, 31, 12, 6};

	private String expression;
	private BitSet[] fields;			// parser() 성공 전에는 null

	public ScheduleParser(String expression) {
		this.expression = expression;
	}

	public void parser() throws ScheduleParseException {
		// Cleared first, so a failed parse makes getNextWaitTimeFromNow return -1.
		fields = null;
		String[] items = expression == null ? new String[0] : expression.trim().split("\\s+");
		if (items.length != 5) throw new ScheduleParseException("five fields expected : " + expression);
		BitSet[] parsed = new BitSet[5];
		for (int i = 0; i < 5; i++) {
			parsed[i] = new BitSet();
			for (String item : items[i].split(",", -1)) {
				int from = MIN[i], to = MAX[i];
				try {
					if (!item.equals("*")) {
						// The dash is searched from index 1 so a leading minus reads as a sign:
						// "-5" parses as -5 and fails the range check, while "10-20" gives 10 to
						// 20.
						int dash = item.indexOf('-', 1);
						from = Integer.parseInt(dash < 0 ? item : item.substring(0, dash));
						to = dash < 0 ? from : Integer.parseInt(item.substring(dash + 1));
					}
				} catch (NumberFormatException e) {
					throw new ScheduleParseException("bad field '" + item + "' : " + expression);
				}
				if (from < MIN[i] || to > MAX[i] || from > to) throw new ScheduleParseException("out of range '" + item + "' : " + expression);
				parsed[i].set(from, to + 1);
			}
		}
		fields = parsed;
	}

	/********************************************************************************
	* 지금 이후(같은 분 제외) 다음 실행까지의 ms, 없거나 식이 잘못되었으면 -1
	*******************************************************************************/
	public long getNextWaitTimeFromNow() {
		if (fields == null) return -1;
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		// Starts at the next whole minute, so at 09:30:15 the first candidate is 09:31:00 and a
		// match in the current minute is skipped.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		// 날짜의 조합은 윤년 주기(4년) 안에 반복되므로, 그 안에 없으면 없는 날짜다 (예: 2월 30일)
		long end = now + 5L * 366 * 24 * 60 * 60 * 1000;
		while (cal.getTimeInMillis() < end) {
			// Calendar months run 0-11, hence the +1.
			if (!fields[3].get(cal.get(Calendar.MONTH) + 1)) {
				// Day 1 and midnight are set before a month is added, so the next candidate is the
				// first minute of the next month.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.MONTH, 1);
			} else if (!dayMatches(cal)) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} else if (!fields[1].get(cal.get(Calendar.HOUR_OF_DAY))) {
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.HOUR_OF_DAY, 1);
			} else if (!fields[0].get(cal.get(Calendar.MINUTE))) {
				cal.add(Calendar.MINUTE, 1);
			} else {
				return cal.getTimeInMillis() - now;
			}
		}
		return -1;
	}

	private boolean dayMatches(Calendar cal) {
		boolean day = fields[2].get(cal.get(Calendar.DAY_OF_MONTH));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus 1 matches the 0-6 field.
		boolean week = fields[4].get(cal.get(Calendar.DAY_OF_WEEK) - 1);
		boolean everyDay = fields[2].cardinality() == 31, everyWeek = fields[4].cardinality() == 7;
		// If either field is full, both must match, so the other field decides; otherwise either
		// suffices, so day 1 with weekday 1 runs on the 1st and on every Monday.
		return everyDay || everyWeek ? day && week : day || week;
	}

	public static class ScheduleParseException extends Exception {
		public ScheduleParseException(String message) {
			super(message);
		}
	}
}
