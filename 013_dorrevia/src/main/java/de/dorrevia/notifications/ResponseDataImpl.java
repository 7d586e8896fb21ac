/*
 * Holder for response bytes plus a numeric id that can be written to and read back from a stream
 * through StreamRW.
 */
package de.dorrevia.notifications;

import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamReadException;
import de.dorrevia.mtext.util.streamio.StreamWriteException;
import de.dorrevia.notifications.api.ResponseData;

import java.io.InputStream;
import java.io.OutputStream;

public class ResponseDataImpl implements ResponseData
{
  protected byte[] mData = null;
  /**
   * Stays -1 until setId or readFromStream assigns it.
   */
  protected long mId = -1;
  
  @Override
  public byte[] getData()
  {
    return mData;
  }

  @Override
  public void setData(byte[] data)
  {
    mData = data;
  }

  @Override
  public long getId()
  {
    return mId;
  }
  
  public void setId(long id)
  {
    mId = id;
  }

  /**
   * Reads the data first and then the id, the same order writeToStream uses, so both methods must
   * change together.
   */
  public void readFromStream(InputStream input) throws StreamReadException
  {
    mData = StreamRW.readBytesData(input);
    mId = StreamRW.readLongData(input);
  }
  public void writeToStream(OutputStream output) throws StreamWriteException
  {
    StreamRW.writeBytesData(output, mData);
    StreamRW.writeLongData(output, mId);
  }
  
}
