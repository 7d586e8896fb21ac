/*
 * Gives callers the level a logger currently lets through.
 */
package de.dorrevia.mtext.tonic.utils.server.logger;

import de.dorrevia.logging.Level;

public interface LogLevelProvider {
	
	Level getCurrentLogLevel();
}
