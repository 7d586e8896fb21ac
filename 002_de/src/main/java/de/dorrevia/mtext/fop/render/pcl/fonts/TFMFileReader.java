package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.util.CachedDataInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Reads the signed/unsigned integers, rationals and NUL terminated Strings
 * from a TFM file. The byte order is detected from the file header.
 * 
 * Overrides CachedDataInputStream's readFloat and readDouble, because TFM 
 * stores rationals as a numerator and a denominator integer while JDK uses
 * IEEE floating points.
 */
public class TFMFileReader extends CachedDataInputStream
{
	public TFMFileReader( InputStream input ) throws IOException
	{
		super( input );
		
		detectByteOrder();
	}

	private void detectByteOrder() throws IOException
	{
		int firstByte = read();
		int secondByte = read();

		// read() returns -1 at end of stream, so a negative OR means fewer than two bytes were
		// available.
		if( ( firstByte | secondByte ) < 0 )
		{
			throw new EOFException();
		}

		// Both valid marks repeat one byte, so the combining order does not matter. "II" gives
		// 0x4949 and "MM" gives 0x4D4D either way.
		int byteOrderMark = ( secondByte << 8 ) | firstByte;
		if( 0x4949 == byteOrderMark ) 
		{
			// Little-endian ("II")
			setByteOrder( ByteOrder.LITTLE_ENDIAN );
		}
		else if( 0x4D4D == byteOrderMark )
		{
  			// Big-endian ("MM")
  			setByteOrder( ByteOrder.BIG_ENDIAN );
		}
		else
		{
			throw new TFMException( "Invalid TFM Header - Unknown Byte Order" );
		}
	}
	
	/**
	 * Reads a signed 1 byte value.
	 */
	public byte readTFMByte() throws IOException
	{
		return readByte();
	}
	
	/**
	 * Reads an unsigned 1 byte value.
	 */
	public short readTFMUnsignedByte() throws IOException
	{
		// Maps a signed byte to 0..255, for example -1 becomes 255.
		short value = (short)readByte();
		if( value < 0 )
		{
			value += 256;
		}
		
		return value;
	}

	/**
	 * Reads a signed 2 byte value in the detected byte order.
	 */
	public short readTFMShort() throws IOException
	{
		return readShort();
	}
	
	/**
	 * Reads a signed 4 byte value in the detected byte order.
	 */
	public int readTFMInt() throws IOException
	{
		return readInt();
	}

	/**
	 * Reads a rational stored as a numerator and a denominator integer.
	 */
	public double readTFMRational() throws IOException
	{
		return readDouble();
	}

	/**
	 * Reads a NUL terminated String, each byte taken as one character.
	 */
	public String readTFMString() throws IOException
	{
		StringBuffer input = new StringBuffer();

		byte c;
		while( ( c = readByte() ) != 0 )
		{
			input.append( (char)( c & 0xFF ) );
		}

		return input.toString();
	}

	/**
	 * Reads an unsigned 4 byte value.
	 */
	public long readLong() throws IOException
	{
		return readUnsignedInt();
	}

	public float readFloat() throws IOException
	{
		// Consumes two 4-byte integers, for example 1 and 4 give 0.25. A zero denominator yields
		// infinity or NaN rather than an exception.
		float numerator = readInt();
		float denomiator = readInt();

		return numerator / denomiator;
	}

	public double readDouble() throws IOException
	{
		double numerator = readInt();
		double denomiator = readInt();

		return numerator / denomiator; 
	}
	
	/**
	 * Reads a NUL terminated String instead of the modified UTF-8 format.
	 */
	@Override
	public String readUTF() throws IOException
	{
		return readTFMString();
	}
}
