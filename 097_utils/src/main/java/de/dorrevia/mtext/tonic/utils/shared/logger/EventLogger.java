/*
 * Shared strings for event logging: begin and end markers for the event type, plus subsystem and
 * group names. Implementations can be switched on and off.
 */
package de.dorrevia.mtext.tonic.utils.shared.logger;

/**
 * EventLogger.
 */
public interface EventLogger {
	/**
	 * AbstractEventLogger compares the type against this value to start timing.
	 */
	public static final String EVENT_BEGIN = "begin";
	public static final String EVENT_END = "end";
	public static final String SUB_SYSTEM_FORMATTER = "Formatter";
	public static final String SUB_SYSTEM_CONTROLLER = "Controller";
	public static final String GROUP_FORMATTING = "Formatting";
	public static final String GROUP_RENDERING = "Rendering";

	/**
	 * @param module module
	 * @param subSystem SubSystem
	 * @param evtGroup evtGroup
	 */
	void logEvent(String module, String subSystem, String evtGroup);

	void setEnable(boolean isEnabled);
}
