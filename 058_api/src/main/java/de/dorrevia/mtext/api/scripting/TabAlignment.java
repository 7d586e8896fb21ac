/*
 * Alignment of a Tab passed to the insertParagraph overloads.
 */
package de.dorrevia.mtext.api.scripting;

public enum TabAlignment
{
   LEFT, RIGHT, CENTER, DECIMAL
}
