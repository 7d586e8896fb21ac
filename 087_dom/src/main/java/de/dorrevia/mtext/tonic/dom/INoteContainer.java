package de.dorrevia.mtext.tonic.dom;

/**
 * Marker interface for note containers.
 */
public interface INoteContainer {
}
