package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;

/**
 * Abstract category line command request collection used for line formatter registering.
 * 
 */
public interface RegistrationAware {
	/**
	 * Updates target command request collection by adding all requests reside.
	 */
	void register(CommandCollection collection);
}
