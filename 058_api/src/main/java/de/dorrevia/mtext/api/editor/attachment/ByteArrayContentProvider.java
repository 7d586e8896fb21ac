package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Provides content from a byte array.
 */
public class ByteArrayContentProvider implements AttachmentContentProvider
{
   /**
    * The array is stored without copying, so later changes by the caller appear in streams created
    * afterwards.
    */
   private byte[] mContent;

   /**
    * Creates a new provider for the given byte array.
    */
   public ByteArrayContentProvider(byte[] content)
   {
      mContent = content;
   }

   @Override
   public InputStream createInputStream()
      throws OperationFailedException
   {
      // Each call returns a new stream that starts at the first byte.
      return new ByteArrayInputStream(mContent);
   }

   @Override
   public void dispose()
   {
      mContent = null;
   }
}
