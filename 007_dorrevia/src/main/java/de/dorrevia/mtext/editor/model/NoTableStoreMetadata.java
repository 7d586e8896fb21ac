package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;

/**
 * Marker metadata for multi-selections.
 */
public class NoTableStoreMetadata implements MultiSelectionMetadata {
}
