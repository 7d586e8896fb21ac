/*
 * Models triplet 0x8B, a fixed 14-byte font descriptor made of flags, a technology code, a
 * vertical size, an optional horizontal scale, a character rotation, an encoding environment and
 * an encoding ID. The raw constructor reads these at fixed offsets and rejects a wrong length, an
 * unknown rotation, any encoding pair other than the Microsoft environment with the Unicode ID,
 * and non-zero reserved bytes. makeRawTripletContent writes the same layout back. Equality and
 * hashing cover all seven fields, and the nested types supply the technology codes and named
 * constants for flags and encodings.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * AFP : Data Object Font Descriptor, triplet 0x8B
 *
 */
public final class DataObjectFontDescriptorTriplet extends AbstractParsedTriplet
{
	/**
	 * Flag bits from DataObjectFontFlags, stored in byte 0.
	 */
	public int mDataObjectFontFlags = 0;
	
	/**
	 * Stored in byte 1; the only defined technology is also the default.
	 */
	public FontTechnology mFontTechnology = FontTechnology.TRUE_TYPE_OR_OPEN_TYPE;
	
	public int mVerticalFontSize;
	
	/**
	 * Word at offset 4; this field is an Integer because reading passes the raw word through
	 * AFPSpecialValues.replace with 0 and null, the reverse of the pair used when writing.
	 */
	public Integer mHorizontalScaleFactor;
	
	public AFPRotation mCharacterRotation = AFPRotation.ROTATION_0;
	
	/**
	 * Word at offset 8; the no-argument constructor leaves this and mEncodingID at 0, values the
	 * raw constructor rejects when the bytes are read back.
	 */
	public int mEncodingEnvironment;
	
	public int mEncodingID;
	
	public DataObjectFontDescriptorTriplet()
	{
		super(0x8B);	
	}
	
	/**
	 * Copies the seven fields one by one; the triplet ID is fixed to 0x8B rather than taken from
	 * the source.
	 */
	public DataObjectFontDescriptorTriplet(DataObjectFontDescriptorTriplet triplet)
	{
		super(0x8B);
		
		this.mDataObjectFontFlags = triplet.mDataObjectFontFlags;
		this.mFontTechnology = triplet.mFontTechnology;
		this.mVerticalFontSize = triplet.mVerticalFontSize;
		this.mHorizontalScaleFactor = triplet.mHorizontalScaleFactor;
		this.mCharacterRotation = triplet.mCharacterRotation;
		this.mEncodingEnvironment = triplet.mEncodingEnvironment;
		this.mEncodingID = triplet.mEncodingID;
	}
	
	public DataObjectFontDescriptorTriplet(RawTriplet rawTriplet) throws AFPException
	{
		super(0x8B, rawTriplet);
		
		int contentLength = rawTriplet.mContent.length; 
		// 14 = 1 flag byte + 1 technology byte + six 2-byte words (vertical size, scale, rotation,
		// environment, encoding ID, reserved).
		if (contentLength != 14)
		{
			throw new AFPDataException("Illegal Data Object Font Descriptor Triplet.");
		}

		mDataObjectFontFlags = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
		
		// fromCode declares AFPEnumException, so an unrecognized technology code ends parsing
		// there.
		mFontTechnology = FontTechnology.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
		
		mVerticalFontSize = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
		
		mHorizontalScaleFactor = AFPSpecialValues.replace(ByteArrayUtil.getWord(rawTriplet.mContent, 4), 0, null);
		
		int rawRotation = ByteArrayUtil.getWord(rawTriplet.mContent, 6);
		// fromRaw yields null for an unrecognized value; that null becomes an exception that shows
		// the raw word as four hex digits.
		mCharacterRotation = AFPRotation.fromRaw(rawRotation);
		if (mCharacterRotation == null)
		{
			throw new AFPDataException(String.format("Illegal Data Object Font Descriptor Triplet: Unknown character rotation (%s)",
				FormatUtil.formatHex4Digit(rawRotation)));
		}

		mEncodingEnvironment = ByteArrayUtil.getWord(rawTriplet.mContent, 8);
		// Only the Microsoft environment (0x0003) passes here, and only the Unicode ID (0x0001)
		// passes below, so every parsed triplet carries exactly these two values.
		if (mEncodingEnvironment != EncodingEnvironments.MICROSOFT)
		{
			throw new AFPDataException(String.format("Illegal Data Object Font Descriptor Triplet: Unknown encoding environment (%s)",
				FormatUtil.formatHex4Digit(mEncodingEnvironment)));
		}

		mEncodingID = ByteArrayUtil.getWord(rawTriplet.mContent, 10);
		if (mEncodingID != EncodingIDs.UNICODE)
		{
			throw new AFPDataException(String.format("Illegal Data Object Font Descriptor Triplet: Unknown encoding ID (%s)",
				FormatUtil.formatHex4Digit(mEncodingID)));
		}

		int reserved = ByteArrayUtil.getWord(rawTriplet.mContent, 12); // reserved field must be zero
		if (reserved != 0)
		{
			throw new AFPDataException("Illegal Data Object Font Descriptor Triplet: Reserved bytes should be zero.");			
		}
	}
	
	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException
	{
		// Java zero-fills new arrays, so reserved bytes 12..13 need no explicit write; the context
		// is unused because no text is encoded.
		byte[] content = new byte[14];
		
		ByteArrayUtil.setByte(content, 0, mDataObjectFontFlags);
		ByteArrayUtil.setByte(content, 1, mFontTechnology.mCode);
		ByteArrayUtil.setWord(content, 2, mVerticalFontSize);
		// A null scale factor is written as 0, the reverse of the replacement used when reading.
		ByteArrayUtil.setWord(content, 4, AFPSpecialValues.replace(mHorizontalScaleFactor, null, 0).intValue());
		ByteArrayUtil.setWord(content, 6, mCharacterRotation.toRaw());
		ByteArrayUtil.setWord(content, 8, mEncodingEnvironment);
		ByteArrayUtil.setWord(content, 10, mEncodingID);

		// Byte 12..13 are fixed to zero values
		
		return content;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Combines the same seven fields that equals compares, so equal triplets hash alike.
		int result = super.hashCode();
		result = prime * result + Objects.hashCode(mCharacterRotation);
		result = prime * result + mDataObjectFontFlags;
		result = prime * result + mEncodingEnvironment;
		result = prime * result + mEncodingID;
		result = prime * result + Objects.hashCode(mFontTechnology);
		result = prime * result + Objects.hashCode(mHorizontalScaleFactor);
		result = prime * result + mVerticalFontSize;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		// super.equals already checks the class and triplet ID; font technology is compared with
		// ==, which is sound for enum constants.
		if (super.equals(obj) && this.getClass() == obj.getClass()) // also covers obj == null
		{
			DataObjectFontDescriptorTriplet other = (DataObjectFontDescriptorTriplet) obj;
			return mDataObjectFontFlags == other.mDataObjectFontFlags
				&& mFontTechnology == other.mFontTechnology
				&& mVerticalFontSize == other.mVerticalFontSize
				&& Objects.equals(mHorizontalScaleFactor, other.mHorizontalScaleFactor)
				&& Objects.equals(mCharacterRotation, other.mCharacterRotation)
				&& mEncodingEnvironment == other.mEncodingEnvironment 
				&& mEncodingID == other.mEncodingID;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		// Flags are shown as two hex digits, and the encoding values as four.
		return "Data Object Font Descriptor Triplet [" +
			"dataObjectFontFlags=" + FormatUtil.formatHex2Digit(mDataObjectFontFlags) +
			", fontTechnology=" + mFontTechnology +
			", verticalFontSize=" + mVerticalFontSize +
			", horizontalScaleFactor=" + mHorizontalScaleFactor +
			", characterRotation=" + mCharacterRotation +
			", encodingEnvironment=" + FormatUtil.formatHex4Digit(mEncodingEnvironment) +
			", encodingID=" + FormatUtil.formatHex4Digit(mEncodingID) +
			"]";
	}
	
	/**
	 * Each constant registers its code with EnumCodes in its constructor; fromCode belongs to this
	 * enum, so the class and its registrations are initialized before any lookup.
	 */
	public static enum FontTechnology
	{
		TRUE_TYPE_OR_OPEN_TYPE (0x20);

		public final int mCode;

		private FontTechnology(int code)
		{
			mCode = code;

			EnumCodes.register(mCode, this);
		}

		public static FontTechnology fromCode(int code) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance(code, FontTechnology.class);
		}
	}
	
	/**
	 * Bit masks to OR into mDataObjectFontFlags; setting both gives 0b11000000 (0xC0).
	 */
	public static class DataObjectFontFlags
	{
		/**
		 * Flag bit for MICR printing.
		 */
		public static final int MICR_PRINT = 0b10000000;
		
		/**
		 * Flag bit for the font being located in the print file resource group.
		 */
		public static final int LOCATION_PRINT_FILE_RESOURCE_GROUP = 0b01000000;
		
		private DataObjectFontFlags() 
		{ 
			// no instantiation
		}
	}

	/**
	 * Holds the one encoding environment value the raw constructor accepts.
	 */
	public static class EncodingEnvironments
	{
		/** This value indicates the encoding environment used in Microsoft environments. */
		public static int MICROSOFT = 0x0003;
		
		private EncodingEnvironments() 
		{ 
			// no instantiation
		}		
	}

	/**
	 * Holds the one encoding ID the raw constructor accepts.
	 */
	public static class EncodingIDs
	{
		/** This value indicates the Unicode encoding ID. */
		public static int UNICODE = 0x0001;
		
		private EncodingIDs() 
		{ 
			// no instantiation
		}		
	}	
}
