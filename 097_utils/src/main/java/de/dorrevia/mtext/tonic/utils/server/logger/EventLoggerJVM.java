package de.dorrevia.mtext.tonic.utils.server.logger;

import de.dorrevia.mtext.tonic.utils.shared.logger.AbstractEventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

/**
 * The event logger writing event logs to the server logger. 
 */ 
public class EventLoggerJVM extends AbstractEventLogger {

	/**
	 * One server logger, fetched when the class loads, is shared by all instances.
	 */
	private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();
	
	/** 
	 * Creates a {@link EventLoggerJVM} in disabled state. As long as the logger is disable no 
	 * event logs will created.
	 */
	public EventLoggerJVM() {
		super(false);
	}
	
	/**
	 * Creates a {@link EventLoggerJVM} in the given state. 
	 * @param isEnabled The state of the logger.
	 */
	public EventLoggerJVM(final boolean isEnabled) {
		super(isEnabled);
	}
	
	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger#logEvent(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void logEvent(String subSystem, String eventGroup, String type) {
		// Stamps the event with module "JVMEvent" and the current wall-clock time in milliseconds.
		logEvent("JVMEvent", subSystem,  eventGroup , System.currentTimeMillis(), type);
	}
	
	@Override
	protected void performLog(final String moduleName, final String subSystem, final String evtGroup, final double millis, final String type) {
		// Every event is written at info level.
		LOGGER.info(getLogString(moduleName, subSystem, evtGroup, millis, type));
	}
}
