/*
 * Holds a response payload and a reference id (-1 until set or read) and moves both over a stream.
 * The read and write methods use one fixed field order, payload bytes then id, so one instance can
 * rebuild what another wrote.
 */
package de.dorrevia.notifications;

import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamReadException;
import de.dorrevia.mtext.util.streamio.StreamWriteException;
import de.dorrevia.notifications.api.ResponseData;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data transfer class for responses.
 * 
 * 
 */
public class ResponseDataImpl implements ResponseData
{
   /**
    * Response buffer.
    */
   protected byte[] mData = null;
   
   /**
    * Reference id.
    */
   protected long mId = -1;
   
   /**
    * Response buffer.
    */
   public byte[] getData()
   {
      return mData;
   }

   public void setData(byte[] theData)
   {
      mData = theData;
   }
   
   /**
    * Reference id.
    */
   public long getId()
   {
      return mId;
   }

   public void setId(long theId)
   {
      mId = theId;
   }

   /* (non-Javadoc)
    * @see de.dorrevia.notifications.api.ResponseData#readFromStream(java.io.InputStream)
    */
   @Override
public void readFromStream(InputStream theInputStream)
         throws StreamReadException
   {
      // The order here must match writeToStream exactly; swapping either side would read the id
      // bytes as payload and leave the stream out of step.
      mData = StreamRW.readBytesData(theInputStream);
      mId = StreamRW.readLongData(theInputStream);
   }

   /* (non-Javadoc)
    * @see de.dorrevia.notifications.api.ResponseData#writeToStream(java.io.OutputStream)
    */
   @Override
public void writeToStream(OutputStream theOutputStream)
         throws StreamWriteException
   {
      StreamRW.writeBytesData(theOutputStream, mData);
      // The id always follows the payload, even when the payload is null.
      StreamRW.writeLongData(theOutputStream, mId);
   }
}
