/*
 * Kinds of check on inserted text: none, automatic, or by code page.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum TextInsertionCheck {
    NONE,
    AUTO,
    CODEPAGE
}
