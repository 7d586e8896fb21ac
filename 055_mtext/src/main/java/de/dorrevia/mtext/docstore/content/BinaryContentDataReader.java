package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.util.streamio.StreamRW;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads from a compressed or non-compressed content source
 */
public class BinaryContentDataReader extends ContentDataReader
{
   /**
    * Child lists are framed by the strings "[" and "]", written like any other string value.
    */
   public static final String RIGHT_CHILDLIST_DELIMITER = "]";

   public static final String LEFT_CHILDLIST_DELIMITER = "[";

   private byte[] mContent; // the content to read from

   private int mPos; // current read position.

   private int mSize; // the content size

   // Here we put values that are read from the byte array.
   // Might be an Integer, a String or a Boolean.
   private Object mReadVal;

   // single byte read from the byte array.
   private byte mReadByte;

   // marked position at which a reset will go
   private int mMarkedPos;

   /**
    * Creates the reader.
    * @param content BinaryContentData some none null content
    */
   public BinaryContentDataReader(BinaryContentData content)
   {
      super(content);
      mContent = content.getContent();
      // Size is fixed at construction; a later setContent on the data object is not seen.
      mSize = mContent.length;
      mPos = 0;
      mMarkedPos = 0;
   }

   public String readElement(String nodeName, boolean sibling) throws ContentDataReaderException
   {
      if (readStringData())
      {
         return (String) mReadVal;
      }
      throw new ContentDataReaderException("");
   }

   public AttributeValue readAttribute(String attributeName)
   {
      if (readStringData())
      {
         return new AttributeValue((String)mReadVal, true);
      }

      // A failed read has still consumed bytes. Callers that want to retry must mark before and
      // reset after.
      return new AttributeValue(null, false);
   }

   public String readChild(String nodeName) throws ContentDataReaderException
   {
      // Returns null once the closing delimiter (]) is reached
      if (!readStringData())
      {
         throw new ContentDataReaderException("");
      }
      // A child whose value is exactly "]" reads as the end of the list.
      if (RIGHT_CHILDLIST_DELIMITER.equals((String)mReadVal))
      {
         return null;
      }

      return (String) mReadVal;
   }

   public void beginChildren() throws ContentDataReaderException
   {
      if (!readStringData())
      {
         throw new ContentDataReaderException("");
      }
      if (!BinaryContentDataReader.LEFT_CHILDLIST_DELIMITER.equals((String)mReadVal))
      {
         throw new ContentDataReaderException(
            BinaryContentDataReader.LEFT_CHILDLIST_DELIMITER + " expected");
      }
   }

   public Boolean readBooleanAttr(String name)
   {
      if (readBooleanData())
      {
         return (Boolean) mReadVal;
      }
      return null;
   }

   public UUID getUUIDAttribute(String name)
   {
      ByteBuffer bb = ByteBuffer.allocate(16);
      // A UUID is 16 raw bytes with no type tag, most significant half first. Fewer than 16 left
      // gives null.
      if (read(bb.array(), 16) == 16)
      {
         return new UUID(bb.getLong(), bb.getLong());
      }

      return null;
   }

   /**
    * Only one mark is kept. Reset without a mark returns to the start.
    */
   public void mark()
   {
      mMarkedPos = mPos;
   }

   public void reset() throws IOException
   {
      mPos = mMarkedPos;
   }

   public Integer readExtensionId()
   {
      if (readIntData())
      {
         return (Integer) mReadVal;
      }
      return null;
   }

   /************************
    * Internal methods
    ************************/

   private boolean readBooleanData()
   {
      if (!readLongInternal())
      {
         return false;
      }
      // Type tag 4 marks a boolean. Any non-zero value is true, e.g. "4.1." gives TRUE.
      if (((Integer) mReadVal).intValue() != 4)
      {
         return false;
      }
      if (!readLongInternal())
      {
         return false;
      }
      mReadVal = (((Integer) mReadVal).intValue() != 0) ? Boolean.TRUE : Boolean.FALSE;
      return true;
   }

   private boolean readIntData()
   {
      if (!readLongInternal())
      {
         return false;
      }
      // Type tag 1 marks an integer, e.g. "1.42." gives 42.
      if (((Integer) mReadVal).intValue() != 1)
      {
         return false;
      }
      if (!readLongInternal())
      {
         return false;
      }
      return true;
   }

   private boolean readStringData()
   {
      if (!readLongInternal())
      {
         return false;
      }
      // Type tag 2 marks a string, followed by the byte length and the bytes, e.g. "2.3.abc" gives
      // "abc".
      if (((Integer) mReadVal).intValue() != 2)
      {
         return false;
      }
      if (!readLongInternal())
      {
         return false;
      }
      int iLen = (Integer) mReadVal;
      // Length -1 encodes a null string.
      if (iLen == -1)
      {
         mReadVal = null;
         return true;
      }
      byte[] buf = new byte[iLen];
      if (read(buf, iLen) != iLen)
      {
         return false;
      }
      // Must match the encoding StreamRW uses when writing.
      mReadVal = new String(buf, StreamRW.STRING_ENCODING);
      return true;
   }

   // Reads a decimal number terminated by '.', optionally preceded by '-'
   private boolean readLongInternal()
   {
      // Leaves an Integer in mReadVal. At most 12 bytes including sign and dot are read, e.g.
      // "-42." gives -42. The minus may appear once anywhere before the dot.
      int iResult = 0;
      boolean minus = false;

      for (int iDigits = 0; iDigits < 12; iDigits++)
      {
         if (!readByte())
         {
            return false; // read error
         }
         if (mReadByte >= 48 && mReadByte <= 57)
         {
            iResult = iResult * 10 + mReadByte - 48;
         }
         else if (mReadByte == 46)
         {
            if (minus)
            {
               iResult = -iResult;
            }
            mReadVal = iResult;
            return true;
         }
         else if (mReadByte == 45 && !minus)
         {
            minus = true;
         }
         else
         {
            return false;
         }
      }
      return false;
   }

   private boolean readByte()
   {
      if (mPos == mSize)
      {
         return false; // end of content reached
      }
      mReadByte = mContent[mPos++];
      return true;
   }

   /**
    * Copies up to len bytes to the start of b and returns the count, which is short near the end.
    * Returns -1 once the end is reached, unless len is zero.
    */
   private int read(byte[] b, int len)
   {
      if (b == null)
      {
         throw new NullPointerException();
      }
      else if (len < 0 || len > b.length)
      {
         throw new IndexOutOfBoundsException();
      }

      if (mPos >= mSize && len > 0)
      {
         return -1;
      }

      if (mPos + len > mSize)
      {
         len = mSize - mPos;
      }

      if (len <= 0)
      {
         return 0;
      }

      System.arraycopy(mContent, mPos, b, 0, len);
      mPos += len;

      return len;
   }
}
