package de.dorrevia.mtext.util.calendar;

import java.util.GregorianCalendar;

/**
 * Automatically up to date GregorianCalendar. The basetime is set by
 * calling setBaseTime(); the calendar itself gets its time from System.currentTimeMillis(); 
 * 
 */
public class UpToDateCalendar extends GregorianCalendar {
	long serverBasetime = 0;
	long localBasetime = 0;

	public void setBaseTime(long baseTime) {
		serverBasetime = baseTime;
		localBasetime = System.currentTimeMillis();
	}

	public void updateTime() {
		// Adds local time passed since setBaseTime to the base; e.g. base 1000 set at local 400,
		// local now 500, gives 1100.
		setTimeInMillis(System.currentTimeMillis() - localBasetime + serverBasetime);
	}
}
