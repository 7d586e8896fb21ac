/*
 * Hands out one shared UpToDateCalendar and refreshes its time on each getCalendar() call, so
 * every caller gets the same mutable instance.
 */
package de.dorrevia.mtext.util.calendar;

import java.util.Calendar;

public class CalendarInstance {
	protected final static UpToDateCalendar localCalendar = new UpToDateCalendar();

	public static void setBaseTime(long baseTime) {
		localCalendar.setBaseTime(baseTime);
	}

	public static Calendar getCalendar() {
		localCalendar.updateTime();
		return localCalendar;
	}
}
