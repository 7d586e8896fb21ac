/*
 * Adds requests for a logger per class or per context string.
 */
package de.dorrevia.mtext.tonic.utils.shared.logger;

public interface ClientLoggerFactory extends LoggerFactory {

	Logger getLogger(Class<?> forClass);

	Logger getLogger(String context);
}
