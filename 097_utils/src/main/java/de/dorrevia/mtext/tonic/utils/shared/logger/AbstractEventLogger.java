/*
 * Times events and formats them. When enabled, logEvent stores the timestamp of each begin event
 * under a key built by joining module, subsystem and group, then passes every event to the
 * subclass's performLog. getLogString looks up that stored begin to append the elapsed time, so a
 * begin must be logged, while enabled, before its matching event.
 */
package de.dorrevia.mtext.tonic.utils.shared.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * AbstractEventLogger.
 */
public abstract class AbstractEventLogger implements EventLogger {

	private final Map<String, Double> mEventTracker = new HashMap<String, Double>();
	private boolean mIsEnabled;

	/**
	 * @param isEnabled is enabled
	 */
	public AbstractEventLogger(boolean isEnabled) {

		mIsEnabled = isEnabled;
	}

	/**
	 * @param isEnabled is enabled
	 */
	@Override
	public void setEnable(boolean isEnabled) {

		mIsEnabled = isEnabled;
	}

	/**
	 * @param module module
	 * @param subSystem subSystem
	 * @param evtGroup evtGroup
	 * @param millis millis
	 * @param type type
	 */
	public void logEvent(String module, String subSystem, String evtGroup, double millis, String type) {

		if (mIsEnabled) {
			if (EventLogger.EVENT_BEGIN.equals(type)) {
				String key = getKey(module, subSystem, evtGroup);
				mEventTracker.put(key, millis);
			}

			performLog(module, subSystem, evtGroup, millis, type);
		}
	}

	protected abstract void performLog(String module, String subSystem, String evtGroup, double millis, String type);

	protected String getLogString(String module, String subSystem, String evtGroup, double millis, String type) {

		String key = getKey(module, subSystem, evtGroup);
		Double beginTime = mEventTracker.get(key);
		String ms = "";
		// A suffix is added only for a non-begin event that has a stored begin. For example, begin
		// at 100.0 then end at 250.5 gives " [150.5ms]"; with no stored begin the suffix stays
		// empty.
		if (!EventLogger.EVENT_BEGIN.equals(type) && beginTime != null) {
			ms = " [" + (millis - beginTime) + "ms]";
		}

		return "[" + module + "] " + subSystem + " - " + evtGroup + " - " + type + " | " + millis + ms;
	}

	private static String getKey(String module, String subSystem, String evtGroup) {

		return module + subSystem + evtGroup;
	}
}
