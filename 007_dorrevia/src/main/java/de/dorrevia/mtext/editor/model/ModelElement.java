/*
 * Exposes a single character together with its font data.
 */
package de.dorrevia.mtext.editor.model;

public interface ModelElement {

    char getCharacter();

    FontData getFont();

}
