/*
 * Page occurrences that key which Layout applies when printing an attachment.
 */
package de.dorrevia.mtext.api.editor.attachment;

public enum LayoutOccurrence
{
   FIRST, LAST, ODD, EVEN, ALL_BUT_FIRST, DEFAULT;
}
