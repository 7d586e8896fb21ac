package de.dorrevia.mtext.tonic.format.configuration;

/**
 * Stores the configuration for the whole MTC processing.
 *
 */
public interface Configuration extends Context {


}
