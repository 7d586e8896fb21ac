package de.dorrevia.mtext.client;

/**
 * A callback that will be invoked when a service has finished.
 * 
 *
 */
public interface FinishedListener {
	
	/**
	 * Notification that the service has finished.
	 */
	void finished();

}
