package de.dorrevia.mtext.tonic.editor.controller;

/**
 * Marker interface for persistent exceptions.
 */
public interface PersistentException {
}
