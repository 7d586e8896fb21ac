package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.EditorContext;

import javax.swing.Icon;

/**
 * Provides a factory method for a service that allows inserting and editing attachments.
 */
public interface AttachmentServiceProvider
{
   /**
    * Returns a unique ID of the service provider.
    */
   public String getId();

   /**
    * Returns the name of the service provider that can be used to display the supported attachment file type to the
    * user.
    */
   public String getName();

   /**
    * Returns an icon for this service providers service.
    */
   public Icon getIcon();

   /**
    * Specifies whether attachment insertion is supported by this service provider or not.
    */
   public boolean isAttachmentInsertionSupported();

   /**
    * Instantiates a service that implements the <code>AttachmentInsertionService</code> interface.
    *
    * @param editor The editor that the service provider will interact with.
    */
   public AttachmentInsertionService newAttachmentInsertionService(EditorContext editor);

   /**
    * Specifies whether attachment editing is supported by this service provider or not.
    */
   public boolean isAttachmentEditingSupported();

   /**
    * Instantiates a service that implements the <code>AttachmentEditingService</code> interface.
    *
    * @param editor The editor that the service provider will interact with.
    */
   public AttachmentEditingService newAttachmentEditingService(EditorContext editor);

   /**
    * Specifies whether attachment validation is supported by this service provider or not.
    */
   public boolean isAttachmentValidationSupported();

   /**
    * Instantiates a service that implements the <code>AttachmentValidationService</code> interface.
    *
    * @param editor The editor that the service provider will interact with.
    */
   public AttachmentValidationService newAttachmentValidationService(EditorContext editor);
}
