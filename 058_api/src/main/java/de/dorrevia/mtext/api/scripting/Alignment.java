/*
 * Paragraph alignments passed to the IDocumentFormattingContext.insertParagraph overloads.
 */
package de.dorrevia.mtext.api.scripting;

public enum Alignment
{
   LEFT, JUSTIFY, CENTER, RIGHT
}
