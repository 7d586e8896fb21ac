package de.dorrevia.mtext.afpbox.triplets.raw;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * <p>A container of raw AFP data. Contains a triplet ID and data.</p>
 * <p>A raw triplet contains a Triplet ID(see {@link #mTripletID}) and some more data, which is placed in {@link #mContent}.
 * <p>{@link #RawTriplet(int, byte[])} lets you create a raw triplet by yourself.
 */
public final class RawTriplet {
	private final static int MAX_DUMP_SIZE = 48;
	/**
	 * The ID of the triplet.
	 */
	public int mTripletID;
	public byte[] mContent;

	/**Copy constructor
	 * @param src A RawTriplet instance
	 */
	public RawTriplet( RawTriplet src ) {
		// The content array is copied so the new triplet shares no bytes with src.
		this( src.mTripletID, Arrays.copyOf( src.mContent, src.mContent.length ) );
	}

	/**Creates an instance of the class
	 * @param tripletID ID of the data.
	 * @param content The raw data
	 */
	public RawTriplet( int tripletID, byte[] content ) {
		this.mTripletID = tripletID;
		// The array is kept as given, not copied.
		this.mContent = content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, compared by array content.
		result = prime * result + Arrays.hashCode( mContent );
		result = prime * result + mTripletID;
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		RawTriplet other = (RawTriplet)obj;
		if( !Arrays.equals( mContent, other.mContent ) )
			return false;
		if( mTripletID != other.mTripletID )
			return false;
		return true;
	}

	@Override
	public String toString() {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeToOutputStream( baos );
			baos.close();
			return "RawTriplet [" + HexDataUtil.bytesToHex( baos.toByteArray(), MAX_DUMP_SIZE ) + "]";
		}catch( IOException ex ){
			throw new IllegalStateException( ex );
		}
	}

	/**Reads an instance of RawTriplet from a data stream.
	 * @param in Stream
	 * @return The new instance or null if no more RawTriplets are available.
	 * @throws IOException
	 * @throws AFPDataException
	 */
	static RawTriplet readFromDataInputStream( DataInputStream in ) throws IOException {
		int length;

		// End of stream is only accepted here, before a triplet starts.
		length = in.read();
		if( length == -1 ){
			// No more triplets available -> EOF
			return null;
		}
		// A length below 2 cannot even cover the length and ID bytes. A length of exactly 2 gives
		// empty content.
		if( length < 2 ){
			throw new AFPDataException( "Invalid triplet length found." );
		}
		int tripletID = in.readUnsignedByte();

		// The length byte counts itself and the ID byte, so a length of 5 leaves 3 content bytes.
		// readFully fails if the stream ends before the content does.
		byte[] content = new byte[length - 2];
		in.readFully( content );

		return new RawTriplet( tripletID, content );
	}

	
	/**(De)Serialization: Writes the length byte, the triplet ID and the content.
	 * @param out The stream
	 * @throws IOException
	 * @throws AFPDataException
	 */
	void writeToOutputStream( OutputStream out ) throws IOException {
		int length = mContent.length + 2;
		// The length must fit in one unsigned byte, so content is limited to 253 bytes.
		if( length > 0xff ){
			throw new AFPDataException( "Maximum length of the AFP triplet exceeded." );
		}
		out.write( length );
		out.write( mTripletID );
		out.write( mContent );
	}
}
