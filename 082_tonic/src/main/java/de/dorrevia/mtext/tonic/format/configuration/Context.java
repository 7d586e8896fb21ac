package de.dorrevia.mtext.tonic.format.configuration;

/**
 * A process context which stores values over a longer
 * period than a local context.
 *
 */
public interface Context {

}
