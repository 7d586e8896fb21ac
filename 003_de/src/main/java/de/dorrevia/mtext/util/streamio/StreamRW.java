/*
 * Writes typed values to byte streams as text and reads them back. Each item begins with a type
 * tag written as decimal digits and a dot. Numbers, chars and booleans follow as dot-terminated
 * decimals. Strings and byte arrays follow with a dot-terminated length, or -1 for null, and then
 * their raw bytes. Doubles are stored as a nested string item. Readers check the tag and throw
 * StreamReadException with a type-specific code on a mismatch or short input, so items must be
 * read back in the same order and types as they were written.
 */
package de.dorrevia.mtext.util.streamio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**  StreamRW:
			Class with static methods for writing and reading application information into streams
			using a textual encoding of the data to be written.
*/
public class
StreamRW					{


  //  Shared constants
  public static final Charset STRING_ENCODING = StandardCharsets.UTF_8;
  /**
   * Charset used to encode the digits of every number and tag; only string contents use
   * STRING_ENCODING.
   */
  public static final String SINGLE_BYTE_ENCODING = "Cp850";

  /**
   * Value InputStream.read returns at end of stream; readByte turns it into an error.
   */
  public static final int NULLMARK=-1;

	/**  IDs describing DATA-TYPES
	*/
	public static final int ID_NULL=0;
  /**
   * Tags are written through writeInt, so an ID_INT item holding 5 appears on the stream as the
   * bytes "1.5.".
   */
  public static  final int ID_INT=1;
  public static final int ID_STRING=2;
  public static final int ID_LONG=3;
  public static final int ID_BOOLEAN=4;
  public static final int ID_BYTES=5;
  public static final int ID_CHAR=6;
  public static final int ID_DOUBLE=7;

  //------------------------------------------------------- Errors

	/**  Errors of READ operations.
			NOTE: All error codes might be embedded in an StreamReadException.
	*/
  public static final int ERR_READINT=100;
	/**
	 * ERR_READINT comes from a bare readInt; each *DATA code comes from the reader of that item
	 * type.
	 */
	public static final int ERR_READINTDATA=101;
	public static final int ERR_READSTRINGDATA=102;
	public static final int ERR_READLONGDATA=103;
	public static final int ERR_READBOOLDATA=104;
	public static final int ERR_READBYTESDATA=105;
	public static final int ERR_READCHARDATA=106;
	public static final int ERR_READDOUBLEDATA=107;

	/**  Errors of WRITE operations.
			NOTE: All error codes might be embedded in an StreamWriteException.
	*/
  public static final int ERR_WRITEINT=200;
	/**
	 * ERR_WRITEINT comes from writeInt, including tag and length writes inside the *Data writers;
	 * each *DATA code comes from that item's own payload write.
	 */
	public static final int ERR_WRITEINTDATA=201;
	public static final int ERR_WRITESTRINGDATA=202;
	public static final int ERR_WRITELONGDATA=203;
	public static final int ERR_WRITEBOOLDATA=204;
	public static final int ERR_WRITEBYTESDATA=205;
	public static final int ERR_WRITECHARDATA=206;
	public static final int ERR_WRITEDOUBLEDATA=207;

	/** Class is only defining static methods.
	**/
  protected StreamRW() { }

	/**  Reads one byte from an arbitrary stream and returns it as a byte.
	*/
  private static byte
  readByte(InputStream input, int errorCode)
      throws StreamReadException
  {
    int result;

    try{
      result = input.read();
      // End of stream raises the caller's error code, so a truncated number fails instead of
      // yielding a partial value.
      if (result == NULLMARK) {
      	throw new StreamReadException(errorCode);
      }
    }
    catch(IOException e){
      throw new StreamReadException(errorCode);
    }
    // Bytes above 127 become negative here, which readLongInternal then rejects as non-digits.
    return (byte)result;
  }

  //------------------------------------------------------- Basic Operations

	/**  Reads an array of bytes from stream.
	*/
  public static int
	readBytes(InputStream input, byte[] buf, int iLen) {
		int 		iRead = 0;
		try {
			// Loops because a single read may deliver fewer bytes than requested.
			while (iRead < iLen) {
				int  iCur = input.read(buf,iRead,iLen - iRead);
				// At end of stream it stops early and returns the count so far; callers compare
				// that count with the length they expected.
				if (iCur < 0)	{
					break;
				}
				else	{
					iRead += iCur;
				}
			}
		}
		catch(IOException e){
			e.printStackTrace();
			// An IOException is reported as -1, which never matches a non-negative expected
			// length.
			return(-1);
		}
		return(iRead);
	}

	/**  Reads another array of bytes from stream.
	*/
  public static byte[]
  readBytesData(InputStream input)
      throws StreamReadException
  {
		int 	iDataType = 0;

    try	{
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READBYTESDATA);
    }
    if (iDataType!=ID_BYTES) {
        throw new StreamReadException(ERR_READBYTESDATA);
    }
    // Not wrapped, so a failure here surfaces as ERR_READINT rather than ERR_READBYTESDATA.
    int iLen = StreamRW.readInt(input);
		// -1 is the length writeBytesData writes for a null array.
		if (iLen == -1)	{
			return null;
		}
		else	{
			byte buf[] = new byte[iLen];
			if (readBytes(input, buf, iLen) != iLen) {
				throw new StreamReadException(ERR_READBYTESDATA);
			}
			return(buf);
		}
  }

	/**  Reads one single character from input stream.
	*/
  public static char
  readCharData(InputStream input)
      throws StreamReadException
  {
		int 	iDataType = 0;

    try	{
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READCHARDATA);
    }
    if (iDataType!=ID_CHAR) {
        throw new StreamReadException(ERR_READCHARDATA);
    }

    // The char was written as its numeric code; five digits cover the largest char value, 65535.
    long lVal = readLongInternal(input, 5, ERR_READCHARDATA);
		return((char)lVal);
  }

  //------------------------------------------------------- INTERNAL(!) primitive data types
  /**  Read an internal data type from stream. Stream format as inside application.
			@param digits maximum number of digits to read.
			@param errorCode error code to be delivered on failure.
  */
  public static long
  readLongInternal(InputStream input, int digits, int errorCode)
      throws StreamReadException
  {
    byte ch;
    long iResult  = 0;
    boolean minus = false;
    int iDigits = 0;

    // Reads at most digits+1 bytes so a leading '-' fits. The terminating dot returns before the
    // count grows. Trace of "-42." with digits=11: '-' sets minus, '4' gives 4, '2' gives 42, '.'
    // returns -42.
    while (iDigits < digits + 1) {
        ch = readByte(input, errorCode);
      if ((ch >= '0') && (ch <= '9')) {
        iResult = (iResult * 10) + (((int)ch)-'0');
      }
      else if (ch == '.') {
            if(minus) {
                iResult = -iResult;
            }
            return(iResult);
      }
      else if ((ch == '-') && !minus) {
	      minus = true;
      }
      else {
	      throw new StreamReadException(errorCode);
      }
      iDigits++;
    }
    // Reached when no dot appears within the allowed bytes.
    throw new StreamReadException(errorCode);
  }

	/**  Reads and returns an integer (not  embedded as ID_INT).
				@param input Stream to read data from.
	*/
  public static int
  readInt(InputStream input)
      throws StreamReadException
  {
    // Eleven digits fit the ten digits of an int plus slack; the cast keeps only the low 32 bits
    // of the parsed long.
    long lValue = readLongInternal(input, 11, ERR_READINT);
    return((int)lValue);
  }

	/**  Reads an integer data item (embedded as ID_INT).
	*/
  public static int
  readIntData(InputStream input)
      throws StreamReadException
  {
		int 	iDataType = 0;

    try {
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READINTDATA);
    }

    if (iDataType!=ID_INT) {
        throw new StreamReadException(ERR_READINTDATA);
    }
    long lVal = readLongInternal(input, 11, ERR_READINTDATA);
    return((int)lVal);
  }
	/**  Reads an long data item (embedded as ID_LONG).
	*/
  public static long
  readLongData(InputStream  input)
      throws StreamReadException
  {
		int 	iDataType = 0;

    try	{
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READLONGDATA);
    }
    if (iDataType!=ID_LONG) {
        throw new StreamReadException(ERR_READLONGDATA);
    }
    // Twenty digits cover the nineteen digits of any long.
    long lVal = readLongInternal(input, 20, ERR_READLONGDATA);
    return(lVal);
  }

  /**
   * Stored as the ID_BOOLEAN tag followed by a plain integer.
   */
  public static boolean
  readBooleanData(InputStream input)
      throws StreamReadException
  {
		int 	iDataType = 0;

    try {
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READBOOLDATA);
    }
    if (iDataType != ID_BOOLEAN)
        throw new StreamReadException(ERR_READBOOLDATA);
		int iVal;
    try {
      iVal = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READBOOLDATA);
    }
    // Only 0 reads as false; any other integer reads as true.
    if (iVal == 0)	{
	    return false;
    }
    else	{
	    return true;
    }
  }

  /**
   * The length prefix counts encoded bytes, not characters.
   */
  public static String
  readStringData(InputStream input)
      throws StreamReadException
  {
		int 	iDataType = 0;

    try {
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READSTRINGDATA);
    }
    if (iDataType != ID_STRING) {
        throw new StreamReadException(ERR_READSTRINGDATA);
    }
    int iLen = 0;
    try	{
      iLen = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READSTRINGDATA);
    }
    // -1 is the marker writeStringData writes for a null string.
    if (iLen == -1)	{
      return null;
    }
    byte buf[] = new byte[iLen];
    if (readBytes(input, buf, (int)iLen) != iLen) {
			throw new StreamReadException(ERR_READSTRINGDATA);
    }
    // Decoded with the same UTF-8 charset the writer used.
    return new String(buf, STRING_ENCODING);
  }

	/**  Reads a DOUBLE data item (embedded as ID_DOUBLE) from stream.
	*/
  public static double
  readDoubleData(InputStream input)
      throws StreamReadException
  {
    int iDataType=0;

    try	{
      iDataType = StreamRW.readInt(input);
    }
    catch(StreamReadException e) {
        throw new StreamReadException(ERR_READDOUBLEDATA);
    }
    if (iDataType != ID_DOUBLE) {
        throw new StreamReadException(ERR_READDOUBLEDATA);
    }
    // The value follows as a complete ID_STRING item, so errors in it keep ERR_READSTRINGDATA.
    String sDbl = StreamRW.readStringData(input);
		try	{
			double dVal = Double.parseDouble(sDbl);
			return(dVal);
		}
		catch(NumberFormatException e) {
			// Unparsable text yields NaN instead of an exception.
			return(Double.NaN);
		}
  }

  //------------------------------------------------------- Write Operations
	/**  Writes an array of bytes to stream.
	*/
  public static int
	writeBytes(OutputStream output, byte[] buf, int iLen) {
    return writeBytes(output, buf, 0, iLen);
  }

  public static int
  writeBytes(OutputStream output, byte[] buf, int off, int iLen) {
		try {
			// OutputStream.write either writes every byte or throws, so the result is iLen or -1.
			output.write(buf, off, iLen);
		}
		catch(IOException e){
			e.printStackTrace();
			return(-1);
		}
		return(iLen);
	}

	/**  Writes another array of bytes to stream.
	*/
  public static void
  writeBytesData(OutputStream output, byte[] buf)
      throws StreamWriteException
  {
		// A null array is written as length -1, matching readBytesData.
		writeInt(output,ID_BYTES);
		if (buf == null)	{
			writeInt(output, -1);
		}
		else	{
			writeInt(output, buf.length);
			if (writeBytes(output, buf, buf.length) != buf.length) {
				throw new StreamWriteException(ERR_WRITEBYTESDATA);
			}
		}
  }

  public static void
  writeBytesData(OutputStream output, byte[] buf, int start, int len)
          throws StreamWriteException
  {
    // Only len bytes from start are written, so the reader sees an ordinary array of that length.
    writeInt(output,ID_BYTES);
    if (buf == null)	{
      writeInt(output, -1);
    }
    else	{
      writeInt(output, len);
      if (writeBytes(output, buf,start, len) != len) {
        throw new StreamWriteException(ERR_WRITEBYTESDATA);
      }
    }
  }

	/**  Writes one single character to output stream.
	*/
  public static void
  writeCharData(OutputStream output, char value)
      throws StreamWriteException
  {
		writeInt(output,ID_CHAR);
    // The char is widened to its code, so 'A' is written as "6.65.".
    writeInt(output, value);
  }

  //------------------------------------------------------- INTERNAL!!!(!) primitive data types

	/**  Writes one integer to output stream (NOT embedded by ID_INT).
	*/
  public static void
  writeInt(OutputStream output, int iValue)
      throws StreamWriteException
  {
    // String.valueOf gives only ASCII digits and '-', so -42 becomes the bytes "-42".
    String sValue = String.valueOf(iValue);
		byte	buf[] = getBytes(sValue, true);
		if (writeBytes(output,buf,buf.length) != buf.length) {
			throw new StreamWriteException(ERR_WRITEINT);
		}
		// The dot terminator is what readLongInternal stops on.
		writeDot(output,ERR_WRITEINT);
	}

  /**
   * Selects Cp850 for numbers and UTF-8 for string contents.
   */
  private static byte[] getBytes(String s, boolean singleByteEnc) throws StreamWriteException {
    try {
      CharsetEncoder enc = singleByteEnc ? getSingleByteEncoder() : getUnicodeEncoder();
      ByteBuffer buffer = enc.encode(CharBuffer.wrap(s));
      // Copies only the remaining bytes, since the buffer's backing array can be longer than the
      // encoded result.
      byte[] res = new byte[buffer.remaining()];
      buffer.get(res);
      return res;
    } catch (CharacterCodingException e) {
      // Characters the encoder cannot map end up here as a StreamWriteException.
      throw new StreamWriteException("Error encoding string");
    }

  }


  /**
   * CharsetEncoder keeps state between calls, so each thread gets its own instance. Malformed
   * input such as an unpaired surrogate is replaced rather than reported.
   */
  private static ThreadLocal<CharsetEncoder> UNICODE_ENCODERS =
          new ThreadLocal<CharsetEncoder>() {
            @Override protected CharsetEncoder initialValue() {
              return STRING_ENCODING.
                      newEncoder().
                      onMalformedInput(CodingErrorAction.REPLACE);
            }
          };

  private static ThreadLocal<CharsetEncoder> SINGLE_BYTE_ENCODERS =
          new ThreadLocal<CharsetEncoder>() {
            @Override protected CharsetEncoder initialValue() {
              // Runs lazily at the first get, after class initialization has set
              // SINGLE_BYTE_CHARSET, even though that field is declared below.
              return SINGLE_BYTE_CHARSET.newEncoder();
            }
          };

  private static Charset SINGLE_BYTE_CHARSET = Charset.forName(SINGLE_BYTE_ENCODING);

  private static CharsetEncoder getSingleByteEncoder() {
    return SINGLE_BYTE_ENCODERS.get();
  }

  private static CharsetEncoder getUnicodeEncoder() {
    return UNICODE_ENCODERS.get();
  }

  //------------------------------------------------------- Primitive data types (embedded)

	/**  Writes an integer data item (embeddded by ID_INT).
	*/
  public static void
  writeIntData(OutputStream output, int iValue)
      throws StreamWriteException
  {
		// Same text as writeInt, but preceded by the tag and reporting ERR_WRITEINTDATA on a
		// payload failure.
		writeInt(output,ID_INT);
		String sValue = String.valueOf(iValue);
		byte	buf[] = getBytes(sValue, true);
		if (writeBytes(output,buf,buf.length) != buf.length) {
			throw new StreamWriteException(ERR_WRITEINTDATA);
		}
		writeDot(output, ERR_WRITEINTDATA);
  }

	/**  Writes a long data item (embeddded by ID_LONG).
	*/
  public static void
  writeLongData(OutputStream output, long iValue)
      throws StreamWriteException
  {
		// Written like writeIntData; for example, -7 becomes "3.-7.".
		writeInt(output, ID_LONG);
  	String sValue = String.valueOf(iValue);
  	byte buf[] = getBytes(sValue, true);
    if (writeBytes(output, buf, buf.length) != buf.length) {
	    throw new StreamWriteException(ERR_WRITELONGDATA);
    }
    writeDot(output, ERR_WRITELONGDATA);
  }

  public static void
  writeBooleanData(OutputStream output, boolean b)
      throws StreamWriteException
  {
		// Written as the tag and then 1 or 0.
		writeInt(output,ID_BOOLEAN);
		if (b)	{
		    writeInt(output, 1);
		}
		else	{
		    writeInt(output, 0);
		}
  }

  public static void
  writeStringData(OutputStream output, String value)
      throws StreamWriteException
  {
    writeInt(output,ID_STRING);
		if (value == null)	{
			writeInt(output, -1);
		}
		else	{
	    // The length is the UTF-8 byte count, so "ä" is written with length 2.
	    byte buf[] = getBytes(value, false);
			writeInt(output, buf.length);
			if (writeBytes(output,buf,buf.length) != buf.length) {
				throw new StreamWriteException(ERR_WRITESTRINGDATA);
			}
		}
  }

	/**  Writes a double data item (embeddded by ID_DOUBLE).
	*/
  public static void
  writeDoubleData(OutputStream output, double dValue)
      throws StreamWriteException
  {
		writeInt(output,ID_DOUBLE);
    // String.valueOf yields text such as "1.5", "NaN" or "Infinity", which Double.parseDouble
    // reads back.
    writeStringData(output, String.valueOf(dValue));
  }


  public static void
  writeDot(OutputStream output, int errorCode)
      throws StreamWriteException
  {
    // A single-element array lets the shared writeBytes path report failure through the caller's
    // error code.
    byte[] oneDot = new byte[1];
    oneDot[0] = '.';
    if (writeBytes(output, oneDot, oneDot.length) != oneDot.length) {
	    throw new StreamWriteException(errorCode);
    }
  }
}
