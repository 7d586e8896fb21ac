package de.dorrevia.mtext.editor.view;

/**
 * Interface to store additional data for a multi selection.
 */
public interface MultiSelectionMetadata {
}
