package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.awt.Window;

/**
 * Service for validating the attachment properties.
 */
public interface AttachmentValidationService
{
   /**
    * Validates the attachment properties before inserting a new attachment. In case the properties are not valid,
    * <code>OperationFailedException</code> may be thrown.
    *
    * @param parentWindow The current window.
    * @param context The context to interact with the client.
    * @param attachmentContext The context given by the caller of the insertion service.
    * @param attachmentProperties The new attachment properties.
    */
   public void beforeInsertAttachment(Window parentWindow, EditorContext context,
         AttachmentContext attachmentContext, AttachmentProperties attachmentProperties)
      throws OperationFailedException;

   /**
    * Validates the modifications of the attachment after inserting a new attachment.
    *
    * @param parentWindow The current window.
    * @param context The context to interact with the client.
    * @param attachmentContext The context given by the caller of the insertion service.
    * @param attachmentProperties The new attachment properties.
    */
   public void afterInsertAttachment(Window parentWindow, EditorContext context,
         AttachmentContext attachmentContext, AttachmentProperties attachmentProperties)
      throws OperationFailedException;

   /**
    * Validates the attachment properties before editing an existing attachment. In case the properties are not valid,
    * <code>OperationFailedException</code> may be thrown.
    *
    * @param parentWindow The current window.
    * @param context The context to interact with the client.
    * @param attachmentContext The context given by the caller of the editing service.
    * @param attachmentProperties The new attachment properties.
    */
   public void beforeEditAttachment(Window parentWindow, EditorContext context, AttachmentContext attachmentContext,
         AttachmentProperties attachmentProperties)
      throws OperationFailedException;

   /**
    * Validates the modifications of the attachment after editing an existing attachment.
    *
    * @param parentWindow The current window.
    * @param context The context to interact with the client.
    * @param attachmentContext The context given by the caller of the editing service.
    * @param attachmentProperties The new attachment properties.
    */
   public void afterEditAttachment(Window parentWindow, EditorContext context, AttachmentContext attachmentContext,
         AttachmentProperties attachmentProperties)
      throws OperationFailedException;

}
