/*
 * Wraps a Compressable object so that its content travels through a StreamParser as one
 * zip-compressed byte block. Writing asks the object to write its content into a zip stream backed
 * by memory and then emits the resulting bytes. Reading takes the bytes back, decompresses them
 * and lets the object read its content. callerData is passed through unchanged to the object, and
 * the ZipCompressor is created on first use and then reused.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.compression.zip.ZipCompressor;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of a compressor usable for all StreamParseable and or
 * StreamParserReadWrite objects. It allows automatic compression and decompression
 * of subclass data.
 */
public class ParsingCompressor
{
  public static final String BASE_ENCODING = "UTF-8";

  protected ZipCompressor compressor = null;
  protected byte[] compressedContent = null;
  Compressable mObject = null;

  public ParsingCompressor(Compressable object)
  {
    mObject = object;
  }

  protected ZipCompressor getCompressor()
  {
    if (compressor == null)
    {
      compressor = new ZipCompressor();
    }
    return compressor;
  }

  /**
   * With no object, compressedContent keeps its previous value (null on a fresh instance), and
   * writeToStreamParser writes that value instead.
   */
  protected void compress(Object callerData) throws StreamParserException
  {
    try
    {
      if (mObject != null)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream output = getCompressor().openZipOutputStream(out);

        mObject.writeContentToStream(output, callerData);

        // The zip stream is closed before toByteArray, so the bytes are taken only after the
        // compressor has finished writing.
        getCompressor().closeZipOutputStream(output);
        compressedContent = out.toByteArray();
      }
      else
      {
        Debug.message("No data to compress.", 3);
      }
    }
    catch (UnsupportedEncodingException e)
    {
      Debug.reportException("Error compressing.", e, 2);
      throw new StreamParserException("Error compressing.", e);
    }
    catch (IOException e)
    {
      Debug.reportException("Error compressing.", e, 2);
      throw new StreamParserException("Error compressing.", e);
    }
  }

  protected void decompress(Object callerData) throws StreamParserException
  {
    try
    {
      // Null content is only logged, and the object then reads nothing.
      if (compressedContent == null)
      {
        Debug.message("No data to decompress.", 3);
      }
      else
      {
        InputStream stream = getCompressor().decompress(new ByteArrayInputStream(compressedContent));
        mObject.readContentFromStream(stream, callerData);
      }
    }
    catch (UnsupportedEncodingException e)
    {
      Debug.reportException("Error decompressing.", e, 2);
      throw new StreamParserException("Error decompressing.", e);
    }
    catch (IOException e)
    {
      Debug.reportException("Error decompressing.", e, 2);
      throw new StreamParserException("Error decompressing.", e);
    }
  }

  public void readFromStreamParser(StreamParser parser, Object callerData) throws StreamParserException
  {
    // Stores the raw bytes first, because decompress reads them from compressedContent.
    compressedContent = parser.readBytesData();
    decompress(callerData);
  }

  public void writeToStreamParser(StreamParser parser, Object callerData) throws StreamParserException
  {
    compress(callerData);
    parser.writeBytesData(compressedContent);
  }
}
