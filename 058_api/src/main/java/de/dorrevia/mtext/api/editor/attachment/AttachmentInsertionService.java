package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.awt.Window;

/**
 * The service for inserting an attachment.
 */
public interface AttachmentInsertionService
{
   /**
    * Creates a new attachment for the page. If the user cancels the operation, return false.
    *
    * @param parent The parent of the window.
    * @param serviceContext The context given by the MText Editor for interacting with the client.
    * @param context The context containing additional information from the MText client.
    * @param properties An attachment properties instance that must be filled with information about the attachment.
    *
    * @return True if an attachment was created.
    */
   public boolean createAttachment(Window parent, EditorContext serviceContext, AttachmentContext context,
         AttachmentProperties properties)
      throws OperationFailedException;
}
