/*
 * Supplies a Logger with no class or context; it is the base of ClientLoggerFactory.
 */
package de.dorrevia.mtext.tonic.utils.shared.logger;

public interface LoggerFactory {

	Logger getLogger();
}
