package de.dorrevia.mtext.tonic.view;

/**
 * Marker interface for editable views.
 */
public interface EditableView {}
