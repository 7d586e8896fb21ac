/*
 * Serializes structured content into an in-memory buffer as a flat sequence of values written
 * through StreamRW, and on close stores the bytes in the owning BinaryContentData. Node and
 * attribute names are dropped, so a reader must request values in exactly the order they were
 * written. Child lists are framed by the bracket delimiter strings that BinaryContentDataReader
 * checks for, and UUIDs are written as 16 raw bytes that its getUUIDAttribute reads back.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamWriteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Writes to an uncompressed content source
 */
public class BinaryContentDataWriter extends ContentDataWriter
{
   private ByteArrayOutputStream mStream;

   BinaryContentDataWriter(BinaryContentData data)
   {
      super(data);
   }

   /**
    * Created lazily, so closing a writer that wrote nothing still stores an empty array.
    */
   private ByteArrayOutputStream getStream()
   {
      if (mStream == null)
      {
         mStream = new ByteArrayOutputStream();
      }

      return mStream;
   }

   public void writeElement(String nodeName, String value, boolean sibling)
         throws ContentDataOutputException
   {
      try
      {
         // Only the value reaches the bytes; nodeName and sibling have no effect on the output.
         StreamRW.writeStringData(getStream(), value);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   public void writeChild(String nodeName, String value) throws ContentDataOutputException
   {
      try
      {
         StreamRW.writeStringData(getStream(), value);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   public void writeAttribute(String nodeName, String value) throws ContentDataOutputException
   {
      try
      {
         StreamRW.writeStringData(getStream(), value);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   public void writeBooleanAttribute(String nodeName, boolean value)
         throws ContentDataOutputException
   {
      try
      {
         StreamRW.writeBooleanData(getStream(), value);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   /**
    * BinaryContentDataReader.readExtensionId reads this value back as an Integer.
    */
   public void writeExtensionId(Integer value) throws ContentDataOutputException
   {
      try
      {
         StreamRW.writeIntData(getStream(), value);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   public void beginChildren() throws ContentDataOutputException
   {
      try
      {
         // The reader's beginChildren expects this string as the next value and throws if it finds
         // anything else.
         StreamRW.writeStringData(getStream(), BinaryContentDataReader.LEFT_CHILDLIST_DELIMITER);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   public void endChildren() throws ContentDataOutputException
   {
      try
      {
         // readChild returns null when it meets this string, which ends a child loop; a child
         // whose own value equals this string would end the loop as well.
         StreamRW.writeStringData(getStream(), BinaryContentDataReader.RIGHT_CHILDLIST_DELIMITER);
      }
      catch (StreamWriteException e)
      {
         throw new ContentDataOutputException(e);
      }
   }

   public void writeUUIDAttribute(String nodeName, UUID uuid) throws ContentDataOutputException
   {
      // A null UUID writes nothing at all, so no placeholder bytes stand in for it in the
      // sequence.
      if (uuid != null)
      {
         // Most significant bits first, then least significant, big-endian: the order in which
         // getUUIDAttribute reads them back with two ByteBuffer.getLong calls.
         ByteBuffer bb = ByteBuffer.allocate(16);
         bb.putLong(uuid.getMostSignificantBits());
         bb.putLong(uuid.getLeastSignificantBits());
         StreamRW.writeBytes(getStream(), bb.array(), 16);
      }
   }

   /**
    * Must be called to make the written values visible; until then the BinaryContentData keeps its
    * previous array.
    */
   public void close() throws ContentDataOutputException
   {
      ((BinaryContentData)mContentData).setContent(getStream().toByteArray());

      try
      {
         getStream().close();
      }
      catch (IOException e)
      {
         throw new ContentDataOutputException(e);
      }
   }
}
