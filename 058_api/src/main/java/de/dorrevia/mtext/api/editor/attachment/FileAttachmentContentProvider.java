package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Provides content from a file.
 */
public class FileAttachmentContentProvider implements AttachmentContentProvider
{
   private final File mFile;
   private final boolean mRemoveOnDispose;

   /**
    * @param file The file for providing the content.
    * @param removeOnDispose If set to true, the file will be removed on dispose, if to false, the file will
    *           not be removed.
    */
   public FileAttachmentContentProvider(File file, boolean removeOnDispose)
   {
      mFile = file;
      mRemoveOnDispose = removeOnDispose;
   }

   @Override
   public InputStream createInputStream()
      throws OperationFailedException
   {
      try
      {
         // Every call opens a new stream on the file; the caller must close it, as the interface
         // requires.
         return new BufferedInputStream(new FileInputStream(mFile));
      }
      catch (FileNotFoundException e)
      {
         // A missing or unreadable file is reported as OperationFailedException, with the path in
         // the message.
         throw new OperationFailedException("Could not read attachment file \"" + mFile + "\": " + e.getMessage(), e);
      }
   }

   @Override
   public void dispose()
   {
      // The file is deleted only when the constructor was told to; otherwise it is left in place.
      if (mRemoveOnDispose)
      {
         mFile.delete();
      }
   }
}
