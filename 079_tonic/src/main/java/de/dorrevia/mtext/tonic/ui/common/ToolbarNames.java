/*
 * Names of two toolbars: indentation and password.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum ToolbarNames {
    INDENTATION,
    PASSWORD
}
