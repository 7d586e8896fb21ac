/*
 * Chooses whether a button shows text, an icon or both.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum ButtonStyle {
    TEXT, ICON, BOTH
}
