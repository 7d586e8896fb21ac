package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.EditorContext;

/**
 * A version of the AttachmentServiceProvider that is aware of the current MText Editor service context.
 */
public interface AttachmentServiceProvider2 extends AttachmentServiceProvider
{
   /**
    * Specifies whether attachment insertion is supported by this service provider or not.
    *
    * @param context The context to check for feature availability.
    */
   public boolean isAttachmentInsertionSupported(EditorContext context);

   /**
    * Specifies whether attachment editing is supported by this service provider or not.
    *
    * @param context The context to check for feature availability.
    */
   public boolean isAttachmentEditingSupported(EditorContext context);

   /**
    * Specifies whether attachment validation is supported by this service provider or not.
    *
    * @param context The context to check for feature availability.
    */
   public boolean isAttachmentValidationSupported(EditorContext context);
}
