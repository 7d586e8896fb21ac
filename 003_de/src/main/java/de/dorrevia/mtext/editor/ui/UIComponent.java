package de.dorrevia.mtext.editor.ui;

/**
 * Represents a user interface component.
 */
public interface UIComponent {
}
