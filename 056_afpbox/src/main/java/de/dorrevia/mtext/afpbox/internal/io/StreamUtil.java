package de.dorrevia.mtext.afpbox.internal.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for stream i/o.
 */
public class StreamUtil {

  private static final int BUFFER_SIZE = 4096;
  
  
  /**
   * Prevents instantiation of this utility class.
   */
  private StreamUtil() {}
  

  /**
   * Skip a minimum number of bytes. This method will keep skipping bytes until either the required
   * length is reached or the end of the data block is reached.
   * 
   * @param in the input stream
   * @param n the number of bytes that shall be skipped, must be a positive number
   * @return the number of bytes skipped (which may be smaller than the input length)
   */
  public static long trySkipNBytes(InputStream in, long n) throws IOException {
    // If n is zero or negative, the loop does not run and 0 is returned.
    long totalBytesSkipped = 0;
    
    while (totalBytesSkipped < n) {
      // skip may return 0 before the end of the stream, so a single read() is used to tell the end
      // apart from a stall.
      long bytesSkipped = in.skip(n - totalBytesSkipped);
      if (bytesSkipped > 0) {
        totalBytesSkipped += bytesSkipped;
      } else if (in.read() != -1) {
        totalBytesSkipped += 1;
      } else {
        // end of input reached
        break;
      }
    }
    return totalBytesSkipped;
  }
  
  /**
   * Read the entire stream.
   * 
   * @param in stream to be read
   * @return the contents of the stream
   * @throws IOException an exception occurred
   */
  public static byte[] readAll(InputStream in) throws IOException {
    return readStreamByChunks(in, BUFFER_SIZE);
  }

  /**
   * Read a stream by chunks and return the result.
   * 
   * @param in the stream to be read
   * @param bufferSize the size of the buffer
   * @return the contents of the stream
   * @exception IOException an exception ocurred
   */
  private static byte[] readStreamByChunks(InputStream in, int bufferSize) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    
    byte[] buffer = new byte[bufferSize];
    int bytesRead = 0;
    // The loop ends only on -1; a return of 0 just writes nothing.
    while ((bytesRead = in.read(buffer)) >= 0) {
      bos.write(buffer, 0, bytesRead);
    }

    return bos.toByteArray();
  }

  /**
   * Copy up to n bytes from the input stream to the output stream.
   * 
   * @param in the input stream to read characters from
   * @param out the output stream to write the characters to
   * @param length the number of bytes to copy; must be non-negative
   * @return the number of successfully read bytes
   * @exception IOException an exception occurred
   */
  public static int tryCopyNBytes(InputStream in, OutputStream out, int length) throws IOException {
    // A negative length copies nothing and returns 0.
    if (length < 0) {
      return 0;
    }

    // The buffer is allocated at the full requested length up front, even if the stream turns out
    // to be shorter.
    byte[] buffer = new byte[length];

    int position = 0;
    int bytesRead = 0;
    // Stops at length or at end of stream, so the returned count may be smaller than length.
    while (position < length && (bytesRead = in.read(buffer, position, length - position)) >= 0) {
      out.write(buffer, position, bytesRead);
      position += bytesRead;
    }
    
    return position;
  }

  /**
   * Copy all bytes from the input stream to the output stream.
   * 
   * @param in the input stream to read bytes from
   * @param out the output stream to write the bytes to
   * @exception IOException an exception occurred
   */
  public static void copyAll(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];

    int bytesRead = 0;
    while ((bytesRead = in.read(buffer)) >= 0) {
      out.write(buffer, 0, bytesRead);
    }
  }
  
  
  /**
   * This method will read the input stream by repeatedly calling {@link InputStream#read(byte[], int, int)} until
   * the outData array is completely filled with new data.
   * 
   * @param in data to read
   * @param outData array to fill up
   * @return the number of bytes that could be read, or -1 if the end of the stream was reached before any byte was read
   * @throws IOException an exception occured
   */
  public static int readUntilDone(InputStream in, byte[] outData) throws IOException {
      return readUntilDone(in, outData, 0, outData.length);
  }
      
  /**
   * This method will read the input stream by repeatedly calling {@link InputStream#read(byte[], int, int)} until
   * the required number of bytes has been read into the outData array.
   * 
   * @param in data to read
   * @param outData array to fill up 
   * @param outputOffset write start
   * @param lengthRequired the number of bytes to read
   * @return the number of bytes that could be read, or -1 if the end of the stream was reached before any byte was read
   * @throws IOException an exception occured
   */
  public static int readUntilDone(
      InputStream in,
      byte[] outData,
      final int outputOffset,
      final int lengthRequired) throws IOException {
    
    // A required length of 0 returns 0, not -1.
    int bytesRead = 0;
    while (bytesRead < lengthRequired) {
      int bytesReadThisIteration = in.read(outData, outputOffset + bytesRead, lengthRequired - bytesRead);
      // A return of 0 ends the loop just like -1, so a stream that keeps returning 0 cannot cause
      // an endless loop.
      if (bytesReadThisIteration > 0) {
        bytesRead += bytesReadThisIteration;
      } else {
        // For example, if 10 bytes are required and 6 arrive before the end, the result is 6. The
        // result is -1 only when nothing was read.
        return (bytesRead > 0) ? bytesRead : -1; // something was read, therefore we return bytesRead
      }
    }
    return bytesRead;
  }
}
