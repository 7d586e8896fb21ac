package de.dorrevia.moms.configuration.extension.api;

/** 
 * Interface for extension configuration and extension events (not parameters used for configuration).
 */
public interface EventExtension  {

	/**
	 * Returns the event type codes for which this extension is called.
	 */
	public int[] getEventsToCall();
	
}
