package de.dorrevia.mtext.api;

/**
 * A template instance reference the template within a CS and the system.
 */
public interface CommonTemplate extends ResourceInformation {

}
