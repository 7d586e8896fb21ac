package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.io.InputStream;

/**
 * The interface for providing content.
 */
public interface AttachmentContentProvider
{
   /**
    * Creates a new input stream for reading the current content. The stream needs to be closed by the caller.
    */
   public InputStream createInputStream()
      throws OperationFailedException;

   /**
    * Free resources associated with this content provider.
    */
   public void dispose();
}
