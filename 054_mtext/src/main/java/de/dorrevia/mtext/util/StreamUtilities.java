package de.dorrevia.mtext.util;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Utility functions to process streams and readers and writers.
 */
public class StreamUtilities {
  /**
   * This is 4096 units per read: bytes in the stream copy and chars in the reader copy.
   */
  public static final int DEFAULT_BUF_SIZE = 1024 * 4;

  /**
   * Get the contents of an <code>InputStream</code> as a byte[].
   * <p>
   * This method buffers the input internally.
   *
   * @param input the <code>InputStream</code> to convert
   * @return the bytes read
   * @throws IOException if an I/O error occurs
   */
  public static byte[] toByteArray(InputStream input) throws IOException {
    ByteArrayInputOutputStream arrayStream = toByteArrayStream(input);
    try {
      byte[] result = arrayStream.toByteArray();
      return result;
    } finally {
      // The array stream is closed even if toByteArray throws.
      arrayStream.close();
    }
  }

  public static byte[] readBytes(InputStream input) {
    try {
      return toByteArray(input);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Read errors are wrapped unchecked, so toByteArray never throws IOException because of reading.
   */
  public static ByteArrayInputOutputStream toByteArrayStream(InputStream stream) {
    ByteArrayInputOutputStream byteArrayOutputStream = new ByteArrayInputOutputStream();

    try {
      byteArrayOutputStream.readFrom(stream);
      return byteArrayOutputStream;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get the contents of an <code>InputStream</code> as a character array.
   * <p>
   * This method buffers the input internally, so there is no need to use a <code>BufferedInputStream</code>.
   *
   * @param is the <code>InputStream</code> to read from
   * @param encoding the encoding to use
   * @return the requested character array
   * @throws NullPointerException if the input is null
   * @throws IOException if an I/O error occurs
   */
  public static char[] toCharArray(InputStream is, Charset encoding) throws IOException {
    // available() only sizes the initial buffer. A value of 0 or less uses the default capacity,
    // and the stream is not closed.
    int available = is.available();
    CharArrayWriter output;

    if (available > 0) {
      output = new CharArrayWriter(available);
    } else {
      output = new CharArrayWriter();
    }

    copy(is, output, encoding);

    return output.toCharArray();
  }

  public static char[] toCharArray(Reader input) throws IOException {
    CharArrayWriter sw = new CharArrayReaderWriter();
    copy(input, sw);

    return sw.toCharArray();
  }

  public static String readString(Reader reader) {
    try {
      return toString(reader);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static String toStringUTF8(ByteArrayOutputStream stream) {
    return toString(stream, StandardCharsets.UTF_8);
  }

  public static String toString(ByteArrayOutputStream stream, Charset charsetName) {
    return stream.toString(charsetName);
  }

  /**
   * Get the contents of an <code>InputStream</code> as a String using a character encoding.
   *
   * @param input the <code>InputStream</code> to read from
   * @param encoding the encoding to use
   * @return the requested String
   * @throws NullPointerException if the input is <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  public static String toString(InputStream input, Charset encoding) throws IOException {
    // available() is only a capacity hint. The stream is read to its end but not closed.
    int available = input.available();
    StringWriter sw;

    if (available > 0) {
      sw = new StringWriter(available);
    } else {
      sw = new StringWriter();
    }

    copy(input, sw, encoding);
    return sw.toString();
  }

  /**
   * Get the contents of a <code>Reader</code> as a String.
   *
   * @param input the <code>Reader</code> to read from
   * @return the requested String
   * @throws NullPointerException if the input is <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  public static String toString(Reader input) throws IOException {
    // The buffer is closed even if loading or conversion fails. The input reader is left open.
    CharArrayReaderWriter sw = new CharArrayReaderWriter();
    try {
      sw.loadFrom(input);

      return sw.toString();
    } finally {
      sw.close();
    }
  }


  /**
   * Copies bytes from an <code>InputStream</code> to an <code>OutputStream</code>.
   * <p>
   * This method buffers the input internally, so there is no need to use a <code>BufferedInputStream</code>.
   *
   * @param input the <code>InputStream</code> to read from
   * @param output the <code>OutputStream</code> to write to
   * @return the number of bytes copied
   */
  public static int copy(InputStream input, OutputStream output) {
    // The count is an int, so copies larger than Integer.MAX_VALUE bytes wrap to a negative value.
    int result = 0;
    byte[] buffer = new byte[DEFAULT_BUF_SIZE];
    int size = -1;

    // An IOException is rethrown unchecked. Neither stream is closed or flushed, so the caller
    // keeps ownership of both.
    try {
      while ((size = input.read(buffer)) != -1) {
        output.write(buffer, 0, size);
        result += size;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Copies and converts input bytes to a <code>Writer</code>.
   *
   * @param input the <code>InputStream</code> to read from
   * @param output the <code>Writer</code> to write to
   * @param encoding the encoding to use
   */
  public static void copy(InputStream input, Writer output, Charset encoding) throws IOException {
    // The reader wraps input without closing it, so the caller's stream stays open.
    InputStreamReader in = new InputStreamReader(input, encoding);
    copy(in, output);
  }

  /**
   * Copies chars from a <code>Reader</code> to a <code>Writer</code>.
   *
   * @param input the <code>Reader</code> to read from
   * @param output the <code>Writer</code> to write to
   * @return the number of characters copied
   */
  public static int copy(Reader input, Writer output) {
    // An IOException is rethrown unchecked, and neither side is closed or flushed.
    int result = 0;
    char[] buffer = new char[DEFAULT_BUF_SIZE];
    int size = -1;

    try {
      while ((size = input.read(buffer)) != -1) {
        output.write(buffer, 0, size);
        result += size;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return result;
  }
}
