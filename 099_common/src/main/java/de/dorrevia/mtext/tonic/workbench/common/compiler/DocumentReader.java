/*
 * Streams an IDocument's text as a character Reader, keeping its own position that each read
 * advances and close moves to the end.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Implementation of {@link Reader} that reads from an {@link IDocument}.
 */
public class DocumentReader extends Reader
{
   private final IDocument mDocument;
   private int mOffset;

   public DocumentReader(IDocument document)
   {
      mDocument = document;
   }

   @Override
   public int read(char[] cbuf, int off, int len) throws IOException
   {
      // Example: length 10, offset 8, len 5 reads 2 chars; the next call reads 0 and returns -1,
      // while a request with len 0 returns 0.
      int read = Math.min(len, mDocument.getLength() - mOffset);
      if (read == 0 && len != 0)
      {
         return -1;
      }
      try
      {
         String text = mDocument.get(mOffset, read);
         text.getChars(0, read, cbuf, off);
         mOffset += read;
         return read;
      }
      catch (BadLocationException e)
      {
         throw new IOException(e);
      }
   }

   @Override
   public void close() throws IOException
   {
      // Moving to the end makes later reads with len above zero return -1.
      mOffset = mDocument.getLength();
   }
}
