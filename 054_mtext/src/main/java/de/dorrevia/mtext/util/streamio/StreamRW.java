package de.dorrevia.mtext.util.streamio;

import java.io.ByteArrayOutputStream;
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

/**
 * Reads and writes tagged values: each value is preceded by its type ID, and integers are written
 * as decimal text ended by '.'. Example: writeIntData(out, -42) writes "1.-42.".
 */
public class StreamRW
{
	public static final Charset STRING_ENCODING = StandardCharsets.UTF_8;

	/**
	 * Used only for the digits and sign of numbers, which encode to one byte each.
	 */
	public static final String SINGLE_BYTE_ENCODING = "Cp850";

	protected StreamRW()
	{}

	// NULL-marker
	public static final int NULLMARK = -1;

	// Layer-Obj-Typen-IDs
	public static final int ID_NULL = 0;
	public static final int ID_INT = 1;
	public static final int ID_STRING = 2;
	public static final int ID_LONG = 3;
	public static final int ID_BOOLEAN = 4;
	public static final int ID_BYTES = 5;
	public static final int ID_CHAR = 6;
	public static final int ID_DOUBLE = 7;

	// Fehlercodes Read
	public static final int ERR_READINT = 100;
	public static final int ERR_READINTDATA = 101;
	public static final int ERR_READSTRINGDATA = 102;
	public static final int ERR_READLONGDATA = 103;
	public static final int ERR_READBOOLDATA = 104;
	public static final int ERR_READBYTESDATA = 105;
	public static final int ERR_READCHARDATA = 106;
	public static final int ERR_READDOUBLEDATA = 107;

	// Fehlercodes Write
	public static final int ERR_WRITEINT = 200;
	public static final int ERR_WRITEINTDATA = 201;
	public static final int ERR_WRITESTRINGDATA = 202;
	public static final int ERR_WRITELONGDATA = 203;
	public static final int ERR_WRITEBOOLDATA = 204;
	public static final int ERR_WRITEBYTESDATA = 205;
	public static final int ERR_WRITECHARDATA = 206;
	public static final int ERR_WRITEDOUBLEDATA = 207;

	/**
	 * A CharsetEncoder keeps state and is not thread-safe, so each thread gets its own. Malformed
	 * input, such as an unpaired surrogate, is replaced instead of failing the write.
	 */
	private static ThreadLocal<CharsetEncoder> UNICODE_ENCODERS = new ThreadLocal<CharsetEncoder>()
	{
		protected CharsetEncoder initialValue()
		{
			return STRING_ENCODING.newEncoder().onMalformedInput(CodingErrorAction.REPLACE);
		}
	};

	/**
	 * Created lazily on the first get(), by which time SINGLE_BYTE_CHARSET below has been
	 * assigned. Unmappable characters are reported, and getBytes turns that into a
	 * StreamWriteException.
	 */
	private static ThreadLocal<CharsetEncoder> SINGLE_BYTE_ENCODERS = new ThreadLocal<CharsetEncoder>()
	{
		protected CharsetEncoder initialValue()
		{
			return SINGLE_BYTE_CHARSET.newEncoder();
		}
	};

	private static Charset SINGLE_BYTE_CHARSET = Charset.forName(SINGLE_BYTE_ENCODING);

	// ----------------------------------------------------------------------------------
	/**
	 * Liest ein Byte zu einem bestimmten Fehlercode
	 */
	private static byte readByte( InputStream input, int iErrorCode) throws StreamReadException
	{
		// End of stream and I/O errors both surface as a StreamReadException carrying the caller's
		// code.
		int iCh;
		try
		{
			iCh = input.read();
			if(iCh == -1) throw new StreamReadException(iErrorCode);
		}
		catch(IOException e)
		{
			throw new StreamReadException(iErrorCode);
		}
		return (byte)(iCh);
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Liest iLen Bytes aus dem Stream ein und speichert diese in buf.
	 *
	 * \param		input	Inputstream
	 * \param buf Zielpuffer
	 * \param     iLen    Anzahl der zu lesenden Elemente
	 * \return Anzahl der gelesenen Bytes, -1 bei E/A-Fehler
	 */
	public static int readBytes(InputStream input, byte[] buf, int iLen)
	{
		// Loops because a single read may return fewer bytes. It stops early at end of stream and
		// returns the short count, or -1 on IOException.
		int iRead = 0;

		try
		{
			while( iRead < iLen )
			{
				int read = input.read( buf, iRead, iLen - iRead );
				if(read < 0) break;

				iRead += read;
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return -1;
		}

		return iRead;
	}

	/**
	 * Liest genau iLen Bytes in Bloecken aus dem Stream.
	 */
	private static byte[] readLengthBytes(InputStream input, int iLen, int iErrorCode) throws StreamReadException
	{
		// A negative length is rejected here; callers handle NULLMARK before calling.
		if(iLen < 0) throw new StreamReadException(iErrorCode);

		// Reads at most 8192 bytes at a time and grows the result as data arrives, so a large
		// declared length does not allocate up front. Example: iLen 20000 reads 8192, 8192, then
		// 3616.
		int chunkSize = Math.min(iLen, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = iLen;

		while(remaining > 0)
		{
			int n = readBytes(input, chunk, Math.min(remaining, chunk.length));
			// 0 means end of stream and -1 an I/O error; both mean fewer bytes arrived than were
			// declared.
			if(n <= 0) throw new StreamReadException(iErrorCode);

			out.write(chunk, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Liest ein Objekt des Typs byte[] aus dem Stream
	 *
	 * \return	ein Objekt des Typs byte[] aus dem Stream
	 * \throws StreamReadException bei E/A-Fehler
	 */
	public static byte[] readBytesData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;
		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READBYTESDATA);
		}

		if(iDataType != ID_BYTES) throw new StreamReadException(ERR_READBYTESDATA);

		// Length -1 stands for a null array, as written by writeBytesData.
		int iLen = readInt(input);
		if(iLen == NULLMARK) return null;

		return readLengthBytes(input, iLen, ERR_READBYTESDATA);
	}

	/**
	 * Liest ein Objekt des Typs char aus dem Stream
	 *
	 * @return	ein Objekt des Typs char aus dem Stream
	 * @throws StreamReadException bei E/A-Fehler
	 */
	public static char readCharData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;
		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READCHARDATA);
		}

		if(iDataType != ID_CHAR) throw new StreamReadException(ERR_READCHARDATA);

		// A char is stored as its numeric code, 0..65535, so it needs at most 5 digits.
		return (char)readLongInternal(input, 5, ERR_READCHARDATA);
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Liest ein Long aus dem Stream
	 *
	 * \param	input	Inputstream
	 * \return	ein Objekt long aus dem Stream
	 * \throws StreamReadException bei E/A-Fehler
	 */
	public static long readLongInternal(InputStream input, int digits, int errorCode)
		throws StreamReadException
	{
		// Parses an optional '-' and decimal digits up to the closing '.', reading at most digits
		// + 1 bytes. Example: digits 11 fits "-2147483648.", which is 12 bytes. Any other byte, a
		// second '-', or no dot within the limit fails with errorCode.
		long iResult = 0;
		boolean minus = false;

		for(int iDigits=0; iDigits<digits + 1; iDigits++ )
		{
			byte c = readByte(input, errorCode);

			if((c >= '0') && (c <= '9') )
			{
				iResult = 10 * iResult + ( c - 48 );
			}
			else if( c == '.')
			{
				// A '.' with no digits before it yields 0.
				if(minus) return -iResult;

				return iResult;
			}
			else if(c == '-' && !minus)
			{
				minus = true;
			}
			else throw new StreamReadException(errorCode);

		}

		throw new StreamReadException(errorCode);
	}

	public static int readInt(InputStream input) throws StreamReadException
	{
		// 11 digits cover "-2147483648". Type tags and lengths are read this way.
		return (int)readLongInternal(input, 11, ERR_READINT);
	}

	/**
	 *  Liest ein Int aus dem Stream
	 *
	 * \param	input	Inputstream
	 * \return	ein Objekt int aus dem Stream
	 * \throws StreamReadException bei E/A-Fehler
	 */
	public static int readIntData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;
		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READINTDATA);
		}

		if(iDataType != ID_INT) throw new StreamReadException(ERR_READINTDATA);

		return (int)readLongInternal(input, 11, ERR_READINTDATA);
	}

	/**
	 *  Liest ein Long aus dem Stream
	 *
	 * \param	input	Inputstream
	 * \return	ein Objekt long aus dem Stream
	 * \throws StreamReadException bei E/A-Fehler
	 */
	public static long readLongData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;
		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READLONGDATA);
		}

		if(iDataType != ID_LONG) throw new StreamReadException(ERR_READLONGDATA);

		// 20 digits cover "-9223372036854775808".
		return readLongInternal(input, 20, ERR_READLONGDATA);
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Liest ein boolean aus dem Stream
	 *
	 * \param	input	Inputstream
	 * \return	ein boolean-Objekt aus dem Stream
	 * \throws StreamReadException bei E/A-Fehler
	 */
	public static boolean readBooleanData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;
		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READBOOLDATA);
		}

		if(iDataType != ID_BOOLEAN) throw new StreamReadException(ERR_READBOOLDATA);

		int iVal;
		try
		{
			iVal = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READBOOLDATA);
		}
		// Any nonzero value reads as true; writeBooleanData writes only 0 or 1.
		return (iVal == 0)?false:true;
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Liest ein Objekt des Typs java.lang.String aus dem Stream
	 *
	 * \param	input	Inputstream
	 * \return	ein Objekt des Typs java.lang.String aus dem Stream
	 * \throws StreamReadException bei E/A-Fehler
	 */
	public static String readStringData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;
		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READSTRINGDATA);
		}

		if(iDataType != ID_STRING) throw new StreamReadException(ERR_READSTRINGDATA);

		int iLen = 0;
		try
		{
			iLen = readInt(input);
		}
		catch(StreamReadException e)
		{
			throw new StreamReadException(ERR_READSTRINGDATA);
		}
		// The length counts UTF-8 bytes, not characters, and -1 means a null string.
		if(iLen == NULLMARK) return null;

		byte[] buf = readLengthBytes(input, iLen, ERR_READSTRINGDATA);

		return new String(buf, STRING_ENCODING);
	}

	public static double readDoubleData(InputStream input) throws StreamReadException
	{
		int iDataType = 0;

		try
		{
			iDataType = readInt(input);
		}
		catch(StreamReadException e)
		{ throw new StreamReadException(ERR_READDOUBLEDATA); }

		if(iDataType != ID_DOUBLE) throw new StreamReadException(ERR_READDOUBLEDATA);

		// The value is stored as its String.valueOf text inside a nested string record. Text that
		// does not parse reads as NaN.
		String s = readStringData(input);
		try
		{
			return Double.parseDouble(s);
		}
		catch(NumberFormatException ex)
		{
			return Double.NaN;
		}
	}

	// Methoden zum Schreiben
	// ----------------------------------------------------------------------------------
	/** Schreibt ein byte-Array in den Stream
	 *
	 *  \param	output	Outputstream
	 *  \param     buf   byte-Array aus dem Daten in den Stream geschrieben werden sollen
	 *  \param     iLen    Groesse des byte-Arrays
	 *  \return Anzahl der geschriebenen Bytes, -1 bei E/A-Fehler
	 */
	public static int writeBytes(OutputStream output, byte[] buf, int iLen)
	{
		return writeBytes(output, buf, 0, iLen);
	}

	public static int writeBytes(OutputStream output, byte[] buf, int off, int iLen)
	{
		try
		{
			// Returns iLen on success, because OutputStream.write either writes all bytes or
			// throws.
			output.write( buf, off, iLen );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return -1;
		}

		return iLen;
	}

	// ----------------------------------------------------------------------------------
	/**
	 *  Schreibt ein Objekt des Typs byte[] in den Stream
	 *
	 *  @param	output	Outputstream
	 *  @throws StreamWriteException   bei E/A-Fehler
	 */
	public static void writeBytesData(OutputStream output, byte[] buf)
	 throws StreamWriteException
	{
		// Layout: the ID_BYTES tag, the length (or NULLMARK for null), then the raw bytes.
		writeInt(output, ID_BYTES);

		if(buf == null)
		{
			writeInt(output, NULLMARK);
			return;
		}

		writeInt(output, buf.length);
		if(writeBytes(output, buf, buf.length) != buf.length) throw new StreamWriteException(ERR_WRITEBYTESDATA);
	}

	public static void writeBytesData(OutputStream output, byte[] buf, int off, int len)
	 throws StreamWriteException
	{
		writeInt(output, ID_BYTES);

		if(buf == null)
		{
			writeInt(output, NULLMARK);
			return;
		}

		// Only the len bytes starting at off are counted and written.
		writeInt(output, len);
		if(writeBytes(output, buf, off, len) != len) throw new StreamWriteException(ERR_WRITEBYTESDATA);
	}

	/**
	 *  Schreibt ein Objekt des Typs char in den Stream
	 *
	 *  @param	output	Outputstream
	 *  @throws StreamWriteException   bei E/A-Fehler
	 */
	public static void writeCharData(OutputStream output, char c) throws StreamWriteException
	{
		writeInt(output, ID_CHAR);

		// Written as its numeric code so that readCharData can parse it back.
		writeInt(output, c);
	}

	// ----------------------------------------------------------------------------------
	/** Schreibt ein Integer-Objekt in den Stream
	 *  Dieses wird dabei als Dezimaltext mit abschliessendem Punkt dargestellt
	 *
	 *  @param	output	Outputstream
	 *  @param 	i 	int das geschrieben werden soll
	 *  @throws StreamWriteException bei E/A-Fehler
	 */
	public static void writeInt(OutputStream output, int i) throws StreamWriteException
	{
		// Decimal text in the single-byte charset followed by '.'; e.g. 100 becomes the bytes
		// "100.".
		String s = String.valueOf(i);
		byte[] c = getBytes(s, true);

		if(writeBytes(output, c, c.length) != c.length)
		 throw new StreamWriteException(ERR_WRITEINT);

		writeDot(output, ERR_WRITEINT);
	}

	private static byte[] getBytes(String s, boolean singleByteEnc) throws StreamWriteException
	{
		try
		{
			// encode() resets the encoder before use, so the cached per-thread instance can be
			// reused on every call.
			CharsetEncoder encoder = singleByteEnc ? getSingleByteEncoder() : getUnicodeEncoder();
			ByteBuffer buffer = encoder.encode( CharBuffer.wrap(s));

			final byte[] result = new byte[buffer.remaining()];
			buffer.get(result);

			return result;
		}
		catch(CharacterCodingException e)
		{
			throw new StreamWriteException("Error encoding string");
		}
	}

	private static CharsetEncoder getSingleByteEncoder()
	{
		return SINGLE_BYTE_ENCODERS.get();
	}

	private static CharsetEncoder getUnicodeEncoder()
	{
		return UNICODE_ENCODERS.get();
	}

	// ----------------------------------------------------------------------------------
	/** Schreibt ein Integer-Objekt in den Stream
	 *
	 *  @param	output	Outputstream
	 *  @param 	i 	Objekt das geschrieben werden soll
	 *  @throws StreamWriteException bei E/A-Fehler
	 */
	public static void writeIntData(OutputStream output, int i) throws StreamWriteException
	{
		writeInt(output, ID_INT);

		byte[] c = getBytes(String.valueOf(i), true);

		if(writeBytes(output, c, c.length) != c.length) throw new StreamWriteException(ERR_WRITEINTDATA);

		writeDot(output, ERR_WRITEINTDATA);
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Schreibt ein Long-Objekt in den Stream
	 *
	 *  \param	output	Outputstream
	 *  \param 	i 	Objekt das geschrieben werden soll
	 *  \throws StreamWriteException bei E/A-Fehler
	 */
	public static void writeLongData(OutputStream output, long i)
		throws StreamWriteException
	{
		writeInt(output, ID_LONG);

		byte[] c = getBytes(String.valueOf(i), true);

		if(writeBytes(output, c, c.length) != c.length)
		 throw new StreamWriteException(ERR_WRITELONGDATA);

		writeDot(output, ERR_WRITELONGDATA);
	}

	// ----------------------------------------------------------------------------------
	/**
	 *  Schreibt ein Boolean-Objekt in den Stream
	 *
	 *  @param  output    Outputstream
	 *  @param 	b 	Objekt das geschrieben werden soll
	 *  @throws StreamWriteException bei E/A-Fehler
	 */
	public static void writeBooleanData(OutputStream output, boolean b) throws StreamWriteException
	{
		writeInt(output, ID_BOOLEAN);
		if(b)
		{
			writeInt(output, 1);
		}
		else
		{
			writeInt(output, 0);
		}
	}

	// ----------------------------------------------------------------------------------
	/**
	 *  Schreibt ein String-Objekt in den Stream
	 *
	 *  \param	output    Outputstream
	 *  \param   str   Objekt String
	 *  \throws StreamWriteException bei E/A-Fehler
	 */
	public static void writeStringData(OutputStream output, String str) throws StreamWriteException
	{
		writeInt(output, ID_STRING);

		if(str == null)
		{
			writeInt(output, NULLMARK);
			return;
		}

		// Strings use UTF-8, so the length written next is the encoded byte count.
		byte[] c = getBytes(str, false);

		writeInt(output, c.length);

		if(writeBytes(output, c, c.length) != c.length)
		 throw new StreamWriteException(ERR_WRITESTRINGDATA);
	}

	public static void writeDoubleData(OutputStream output, double d) throws StreamWriteException
	{
		writeInt(output, ID_DOUBLE);

		// Written as a full string record after the ID_DOUBLE tag; e.g. 1.5 gives "7.2.3.1.5".
		String str = String.valueOf(d);
		writeStringData(output, str);
	}

	// ----------------------------------------------------------------------------------
	/** Schreibt einen Punkt ('.') zum Abschluss der Zahl
	 *
	 *  @param		output    to write to
	 *  @param 	   iError   Fehlercode fuer Exception
	 */
	public static void writeDot(OutputStream output, int iError) throws StreamWriteException
	{
		byte c[];
		c = new byte[1];

		c[0] = '.';
		if(writeBytes(output, c, c.length) != c.length) throw new StreamWriteException(iError);
	}
}
