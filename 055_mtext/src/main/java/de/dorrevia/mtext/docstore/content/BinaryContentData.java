/*
 * Holds content as one byte array and exposes it as a stream, an output copy and a size. It hands
 * itself to a binary reader and writer, and the writer replaces the array through setContent when
 * it is closed.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.util.StreamUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryContentData extends AbstractContentData
{
   private byte[] mContent;

   public BinaryContentData()
   {
      mContent = new byte[0];
   }

   public BinaryContentData(byte[] content)
   {
      mContent = content;
   }

   public InputStream toStream()
   {
      // A null array, which the byte array constructor and setContent accept, is read as empty
      // here; only this method checks for null.
      return mContent == null
         ? new ByteArrayInputStream(new byte[0])
         : new ByteArrayInputStream(mContent);
   }

   /**
    * Returns the stored array itself, so changes the caller makes to it show in this object.
    */
   public byte[] getContent()
   {
      return mContent;
   }

   public void setContent(byte[] content)
   {
      mContent = content;
   }

   public BinaryContentData(InputStream input) throws IOException
   {
      mContent = StreamUtilities.readBytes(input);
   }

   public void writeTo(OutputStream output) throws IOException
   {
      output.write(mContent);
   }

   public long size()
   {
      return mContent.length;
   }

   /**
    * rootNodeName is ignored; the writer collects values in its own buffer and stores them here
    * only when closed.
    */
   public ContentDataWriter createWriter(String rootNodeName)
   {
      return new BinaryContentDataWriter(this);
   }

   public ContentDataReader createReader()
   {
      return new BinaryContentDataReader(this);
   }
}
