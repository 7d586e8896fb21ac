/*
 * Result of canHandleAttachment; CANNOT_HANDLE means the service refuses the attachment.
 */
package de.dorrevia.mtext.api.editor.attachment;

public enum HandlingPriority
{
   CANNOT_HANDLE, CAN_HANDLE, WANT_TO_HANDLE
}
