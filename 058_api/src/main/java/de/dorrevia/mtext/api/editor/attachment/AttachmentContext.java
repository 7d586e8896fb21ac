package de.dorrevia.mtext.api.editor.attachment;

/**
 * A context that is provided to the attachment service to give access to additional information given by the MText
 * client.
 */
public interface AttachmentContext
{
   /**
    * Returns true if page headers are defined.
    */
   public boolean isPageHeaderSet();

   /**
    * Returns true if page footers are defined.
    */
   public boolean isPageFooterSet();
}
