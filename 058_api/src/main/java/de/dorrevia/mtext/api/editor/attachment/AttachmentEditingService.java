package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.awt.Window;

/**
 * The service for editing an attachment.
 */
public interface AttachmentEditingService
{
   /**
    * Shows an attachment for the given original content bytes.
    *
    * @param parent The parent of the window.
    * @param serviceContext The context given by the MText Editor for interacting with the client.
    * @param context The context containing additional information from the MText client.
    * @param properties Contains the original attachment properties.
    */
   public void showAttachment(Window parent, EditorContext serviceContext, AttachmentContext context,
         AttachmentProperties properties)
      throws OperationFailedException;

   /**
    * Edits an attachments with a completely new content, except the properties that need to be setup by calling the
    * setter functions of the AttachmentProperties interface. If the user cancels the operation, return false.
    *
    * @param parent The parent of the window.
    * @param serviceContext The context given by the MText Editor for interacting with the client.
    * @param context The context containing additional information from the MText client.
    * @param properties Contains the original attachment properties.
    *
    * @return True if the attachment was modified.
    */
   public boolean editAttachment(Window parent, EditorContext serviceContext, AttachmentContext context,
         AttachmentProperties properties)
      throws OperationFailedException;

   /**
    * Determines whether such an attachment can be handled or not.
    *
    * @param fileName The name of the file without the path. The file extension is used to determine whether the
    *        attachment can be handled.
    * @param contentType The media type of the attached binary file, or null if it could not be determined. The
    *        implementor must still check the file extension to see if it can be processed. The media type can be used
    *        to give additional information.
    *
    * @return The priority of handling the attachment, <code>HandlingPriority.CANNOT_HANDLE</code> if this attachment
    *         can not be handled.
    */
   public HandlingPriority canHandleAttachment(String fileName, String contentType);
}
