/*
 * Page side values for an attachment, set through AttachmentProperties.setPageSide.
 */
package de.dorrevia.mtext.api.editor.attachment;

public enum PageSide
{
   FRONT, BACK, NEXT
}
