/*
 * Decodes and encodes a font control record: a fixed-data block of 22, 28, 32, 35 or 42 bytes plus
 * triplets, of which only an ExtensionFontTriplet is kept. Parsing first scans the triplets
 * through a repeatable accessor, then reads the fixed data from the same accessor and fills the
 * optional tail fields only when enough bytes were read. Serialization picks the shortest of 22,
 * 28, 32 or 42 bytes that holds every non-null optional field, writes the fixed block and appends
 * the triplet. Optional fields that are null are written as zero, and zero is read back as null.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ExtensionFontTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Font Control.
 */
public final class FontControl
  extends AbstractParsedStructuredField 
{
	// ---------------------------------------------------------------------------------
	// Enums and helpers

	/**
	 * Possible values for font pattern technology identifier.
	 * Used in {@link FontControl#mPatternTechnologyIdentifier}.
	 */
	public enum FOCAPatternTechnologyIdentifier
	{
		/**
		 * Each constant registers its code with EnumCodes when the enum is initialized, and
		 * fromCode relies on that registration.
		 */
		LASER_MATRIX (5),
		CID_KEYED_FONT (30),
		PFB (31),
	  ;
		
		FOCAPatternTechnologyIdentifier (int code)
		{
			mCode = code;
			EnumCodes.register (mCode, this);
		}
		
		public final int mCode;
		
		/**
		 * Returns the constant registered for the code, or throws AFPEnumException when none
		 * matches. An unknown code therefore aborts parsing of the whole field.
		 */
		public static FOCAPatternTechnologyIdentifier fromCode (int code) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance (code, FOCAPatternTechnologyIdentifier.class);
		}
	}
	
	/**
	 * Possible values for raster pattern data alignment.
	 * Used in {@link FontControl#mPatternDataAlignment}.
	 */
	public enum FOCAPatternDataAlignment
	{
		/**
		 * The codes are 0, 2 and 3, with no constant for 1. mAlignmentSize holds the byte count;
		 * for example, code 2 gives 4.
		 */
		ALIGNMENT_1 (0, 1),
		ALIGNMENT_4 (2, 4),
		ALIGNMENT_8 (3, 8),
	  ;
		
		private FOCAPatternDataAlignment (int code, int alignmentSize)
		{
			mCode = code;
			mAlignmentSize = alignmentSize;
			EnumCodes.register (mCode, this);
		}
		
		public final int mCode;
		public final int mAlignmentSize;
		
		public static FOCAPatternDataAlignment fromCode (int code) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance (code, FOCAPatternDataAlignment.class);
		}
	}
	
	/**
	 * Bits for font use flags, relevant in {@link #mFontUseFlags}.
	 */
	public static class FontUseFlags
	{
		/**
		 * The class only holds bit masks for mFontUseFlags and is never instantiated. Test a flag
		 * with, for example, (mFontUseFlags & MICR_PRINTING) != 0.
		 */
		private FontUseFlags ()
		{
		}
		
		/** Extension font */
		public static final int EXTENSION_FONT = 0x40;
		/** MICR printing (Magnetic Ink Character Recognition) */
		public static final int MICR_PRINTING = 0x80;
		/** Uniform character box */
		public static final int UNIFORM_CHARACTER_BOX = 0x02;
	}

	// ---------------------------------------------------------------------------------
	// Properties
	
	/**
	 * Pattern technology identifier.
	 * @see FOCAPatternTechnologyIdentifier
	 */
	public FOCAPatternTechnologyIdentifier mPatternTechnologyIdentifier;

	/**
	 * Font use flags.
	 * Use bits in {@link FontUseFlags}.
	 */
	public int mFontUseFlags;
	
	/** 
	 * Metric unit base along x axis.
	 * Related to {@link #mMetricUnitsPerUnitBaseX}.
	 */
	public UnitBase mMetricUnitBaseX;

	/** 
	 * Metric unit base along y axis.
	 * Related to {@link #mMetricUnitsPerUnitBaseY}.
	 */
	public UnitBase mMetricUnitBaseY;
	
	/** 
	 * Metric units per x-unit base.
	 */
	public int mMetricUnitsPerUnitBaseX;
	
	/** 
	 * Metric units per y-unit base.
	 */
	public int mMetricUnitsPerUnitBaseY;

	/** Maximum character box width. */
	public int mMaxCharacterBoxWidth;

	/** Maximum character box height. */
	public int mMaxCharacterBoxHeight;
	
	/** Font name (FNO) repeating group length (byte count). */
	public int mFNORepeatingGroupLength;

	/** Character index (FNI) repeating group length (byte count). */
	public int mFNIRepeatingGroupLength;

	/**
	 * Pattern data alignment.
	 * @see FOCAPatternDataAlignment
	 */
	public FOCAPatternDataAlignment mPatternDataAlignment;

	/**
	 * Raster pattern data count.
	 */
	public int mRasterPatternDataCount;

	/** Font Position (FNP) repeating group length (byte count). */
	public int mFNPRepeatingGroupLength;

	/** Font metrics (FNM) repeating group length (byte count). */
	public int mFNMRepeatingGroupLength;

	/**
	 * Shape unit base along x axis, written as TEN_INCHES if unset.
	 * Related to {@link #mShapeUnitsPerUnitBaseX}.
	 */
	public UnitBase mShapeUnitBaseX;

	/**
	 * Shape unit base along y axis, written as TEN_INCHES if unset.
	 * Related to {@link #mShapeUnitsPerUnitBaseY}.
	 */
	public UnitBase mShapeUnitBaseY;

	/**
	 * Shape units per x-unit base.
	 */
	public Integer mShapeUnitsPerUnitBaseX;
	
	/** 
	 * Shape units per y-unit base.
	 */
	public Integer mShapeUnitsPerUnitBaseY;
	
	/** 
	 * Outline pattern data count (bytes).
	 */
	public Integer mOutlinePatternDataCount;

	/**
	 * Font name (FNN) repeating group length (byte count).
	 */
	public Integer mFNNRepeatingGroupLength;

	/** 
	 * Font name (FNN) data count.
	 */
	public Integer mFNNDataCount;
	
	/**
	 *  Number of IBM Names in the FNN Repeating Group.
	 */
	public Integer mFNNIBMNameCount;

	/**
	 * Extension Font Triplet (optional).
	 */
	public ExtensionFontTriplet mExtensionFontTriplet;

	// ---------------------------------------------------------------------------------
	// Implementation
	
	/**
	 * Construct empty parsed (decoded) structured field Font Control.
	 */
	public FontControl ()
	{
		// Leaves every field unset. The pattern technology identifier, both metric unit bases and
		// the pattern data alignment must be set before serialization, because
		// internalToRawStructuredField dereferences them and a null throws NullPointerException.
		super (13870985);
	}

	/**
	 * Construct parsed (decoded) structured field Font Control.
	 */
	public FontControl (StructuredFieldAccessor accessor)
	  throws IOException
	{
		super (13870985, accessor);
		
		// extract optional font triplet (outside fixed data)
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor (accessor);
		// The same repeatable accessor serves both the triplet scan here and the fixed-data read
		// below.
		try
    {
      ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse (repeatableAccessor);
      for (AbstractParsedTriplet triplet : tripletInfo.mTriplets)
      {
        // If several extension font triplets are present, the last one wins. Other triplet types
        // are dropped and are not written back.
        if (triplet instanceof ExtensionFontTriplet)
        {
          mExtensionFontTriplet = (ExtensionFontTriplet) triplet;
        }
      }
    }
		catch (AFPException exception)
    {
      // AFPExceptions pass through unchanged; only other IOExceptions are wrapped with a Font
      // Control message.
      throw exception;
    }
		catch (IOException exception)
    {
      throw new AFPDataException ("Error reading Font Control.", exception);
    }
    
		// fixed data
		InputStream in = repeatableAccessor.getSegmentedDataAsStream ();
		// The buffer caps the read at 42 bytes, the largest accepted fixed-data size.
		byte data[] = new byte[42];
		int count = StreamUtil.readUntilDone (in, data);
		// Any other count, such as 30, is rejected. A count of 35 fills the shape and outline
		// fields but leaves the FNN fields null.
		if (count != 22 && count != 28 && count != 32 && count != 35 && count != 42)
		{
		  // only these fixed data lengths are accepted: 22, 28, 32, 35, 42
			throw new AFPDataException ("Error reading Font Control: Invalid length.");
		}
		
		// Bytes 0 and 2 are not read here. Serialization writes byte 0 as 0x01 and leaves byte 2
		// zero.
		mPatternTechnologyIdentifier = FOCAPatternTechnologyIdentifier.fromCode (
      ByteArrayUtil.getByte (data, 1));
		mFontUseFlags = ByteArrayUtil.getByte (data, 3);	
		// Metric bases are looked up with fromCodeAllowLogical, whereas the shape bases below use
		// fromCode.
		mMetricUnitBaseX = UnitBase.fromCodeAllowLogical (
      ByteArrayUtil.getByte (data, 4));
		mMetricUnitBaseY = UnitBase.fromCodeAllowLogical (
      ByteArrayUtil.getByte (data, 5));
		mMetricUnitsPerUnitBaseX = ByteArrayUtil.getWord (data, 6);
		mMetricUnitsPerUnitBaseY = ByteArrayUtil.getWord (data, 8);
		mMaxCharacterBoxWidth = ByteArrayUtil.getWord (data, 10);
		mMaxCharacterBoxHeight = ByteArrayUtil.getWord (data, 12);	
		mFNORepeatingGroupLength = ByteArrayUtil.getByte (data, 14);
		mFNIRepeatingGroupLength = ByteArrayUtil.getByte (data, 15);
		mPatternDataAlignment = FOCAPatternDataAlignment.fromCode (
      ByteArrayUtil.getByte (data, 16));
		// A 3-byte unsigned value at offsets 17 to 19, written back with set3Bytes.
		mRasterPatternDataCount = ByteArrayUtil.get3BytesUnsigned (data, 17);
		mFNPRepeatingGroupLength = ByteArrayUtil.getByte (data, 20);
		mFNMRepeatingGroupLength = ByteArrayUtil.getByte (data, 21);
		
		if (count >= 28)
		{
		  // These fields are present from 28 bytes on, and a zero unit count becomes null.
		  mShapeUnitBaseX = UnitBase.fromCode (
		    ByteArrayUtil.getByte (data, 22));
      mShapeUnitBaseY = UnitBase.fromCode (
        ByteArrayUtil.getByte (data, 23));
      mShapeUnitsPerUnitBaseX = AFPSpecialValues.replace (
        ByteArrayUtil.getWord (data, 24), 0, null);
      mShapeUnitsPerUnitBaseY = AFPSpecialValues.replace (
        ByteArrayUtil.getWord (data, 26), 0, null);
		}
    
    // The outline count at offsets 28 to 31 is read only for fonts other than LASER_MATRIX, so for
    // LASER_MATRIX it stays null even in 32-byte data. Bytes 32 to 34 are never read.
    if (count >= 32 && 
        mPatternTechnologyIdentifier != FOCAPatternTechnologyIdentifier.LASER_MATRIX)
    {
      mOutlinePatternDataCount = AFPSpecialValues.replace (
        ByteArrayUtil.getInt (data, 28), 0, null);
    }
    if (count >= 42)
    {
      // From 42 bytes on, the FNN length is at offset 35, the data count at 36 to 39 and the IBM
      // name count at 40 to 41. Each becomes null when zero.
      mFNNRepeatingGroupLength = AFPSpecialValues.replace (
        ByteArrayUtil.getByte (data, 35), 0, null);
      mFNNDataCount = AFPSpecialValues.replace (
        ByteArrayUtil.getInt (data, 36), 0, null);
      mFNNIBMNameCount = AFPSpecialValues.replace (
        ByteArrayUtil.getWord (data, 40), 0, null);
    }
	}
	
  /**
   * @see de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField#internalToRawStructuredField(TripletContext)
   */
  @Override
  protected StructuredField internalToRawStructuredField (TripletContext context)
    throws AFPException
  {
    // The size follows from which optional fields are non-null, not from the length that was
    // originally read.
    int dataSize = determineRequiredFixedDataSize ();
    byte data[] = new byte[dataSize];
    ByteArrayUtil.setByte (data, 0, 0x01);
    ByteArrayUtil.setByte (data, 1, mPatternTechnologyIdentifier.mCode);
    ByteArrayUtil.setByte (data, 3, mFontUseFlags);
    ByteArrayUtil.setByte (data, 4, mMetricUnitBaseX.mCode);
    ByteArrayUtil.setByte (data, 5, mMetricUnitBaseY.mCode);
    ByteArrayUtil.setWord (data, 6, mMetricUnitsPerUnitBaseX);
    ByteArrayUtil.setWord (data, 8, mMetricUnitsPerUnitBaseY);
    ByteArrayUtil.setWord (data, 10, mMaxCharacterBoxWidth);
    ByteArrayUtil.setWord (data, 12, mMaxCharacterBoxHeight);
    ByteArrayUtil.setByte (data, 14, mFNORepeatingGroupLength);
    ByteArrayUtil.setByte (data, 15, mFNIRepeatingGroupLength);
    ByteArrayUtil.setByte (data, 16, mPatternDataAlignment.mCode);
    ByteArrayUtil.set3Bytes (data, 17, mRasterPatternDataCount);
    ByteArrayUtil.setByte (data, 20, mFNPRepeatingGroupLength);
    ByteArrayUtil.setByte (data, 21, mFNMRepeatingGroupLength);
    if (dataSize >= 28)
    {
      // A block of 28 bytes or more always carries shape bases. For example, if only
      // mOutlinePatternDataCount is set, this still writes TEN_INCHES, TEN_INCHES, 0, 0 at offsets
      // 22 to 27.
      ByteArrayUtil.setByte (data, 22, AFPSpecialValues.replace (mShapeUnitBaseX, null, UnitBase.TEN_INCHES).mCode); // always defined!
      ByteArrayUtil.setByte (data, 23, AFPSpecialValues.replace (mShapeUnitBaseY, null, UnitBase.TEN_INCHES).mCode); // always defined!
      ByteArrayUtil.setWord (data, 24, AFPSpecialValues.replace (mShapeUnitsPerUnitBaseX, null, 0).intValue ());
      ByteArrayUtil.setWord (data, 26, AFPSpecialValues.replace (mShapeUnitsPerUnitBaseY, null, 0).intValue ());
    }
    if (dataSize >= 32)
    {
      // Written whenever the block has at least 32 bytes, whatever the pattern technology. Bytes
      // 32 to 34 stay zero.
      ByteArrayUtil.setDWord (data, 28, AFPSpecialValues.replace (mOutlinePatternDataCount, null, 0).intValue ());
    }
    
    if (dataSize >= 42)
    {
      // A null FNN field becomes zero, which the parser turns back into null.
      ByteArrayUtil.setByte (data, 35, AFPSpecialValues.replace (mFNNRepeatingGroupLength, null, 0).intValue ());
      ByteArrayUtil.setDWord (data, 36, AFPSpecialValues.replace (mFNNDataCount, null, 0).intValue ());
      ByteArrayUtil.setWord (data, 40, AFPSpecialValues.replace (mFNNIBMNameCount, null, 0).intValue ());
    }
    
    // write triplets behind data
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    // The triplets go after the fixed block, and only the extension font triplet is written, if
    // set.
    try (RawTripletWriter tripletWriter = new RawTripletWriter (baos))
    {
      if (mExtensionFontTriplet != null)
      {
        tripletWriter.write (mExtensionFontTriplet.toRawTriplet (context));
      }
    }
    catch (IOException exception)
    {
      // Writing to an in-memory stream is not expected to fail, so an IOException is treated as a
      // programming error.
      throw new IllegalStateException ("Corrupted code.", exception);	
    }
    data = ByteArrayUtil.concat (data, baos.toByteArray ());

    return new StructuredField (13870985, 0, null, data);
  }
  
  /**
   * Returns 22, 28, 32 or 42, never 35, because later checks override earlier ones. Any FNN field
   * or the extension triplet therefore forces 42 even when everything else is null. For example,
   * only shape fields set gives 28, and shape fields plus an outline count give 32. A 35-byte
   * input with an outline count is written back as 32 bytes.
   */
  private int determineRequiredFixedDataSize ()
  {
    int dataSize = 22;
    if (mShapeUnitBaseX != null ||
        mShapeUnitBaseY != null ||
        mShapeUnitsPerUnitBaseX != null ||
        mShapeUnitsPerUnitBaseY != null)
    {
      dataSize = 28;
    }
    if (mOutlinePatternDataCount != null)
    {
      dataSize = 32;
    }
    // The extension font triplet forces the full 42-byte block in front of the appended triplet.
    if (mFNNRepeatingGroupLength != null ||
        mFNNDataCount != null ||
        mFNNIBMNameCount != null ||
        mExtensionFontTriplet != null)
    {
      dataSize = 42;
    }
    return dataSize;
  }
	
	// ------------------------------------------------------------------
	// API
    
  @Override
  public String toString ()
  {
    StringBuilder builder = new StringBuilder ();
    // Always prints the fixed fields, with the font use flags in hex, and shows each metric unit
    // as 1/count * base.
    builder.append (String.format (
      "Font Control [patternTechnologyIdentifier = %s, " + 
        "fontUseFlags = X'%02x', " +
        "metricUnitX = 1/%s * %s, " +
        "metricUnitY = 1/%s * %s, " +
        "maxCharacterBoxWidth = %s, " + 
        "maxCharacterBoxHeight= %s, " + 
        "fnoRepeatingGroupLength = %s, " + 
        "fniRepeatingGroupLength = %s, " + 
        "patternDataAlignment = %s, " + 
        "rasterPatternDataCount = %s, " + 
        "fnpRepeatingGroupLength = %s, " + 
        "fnmRepeatingGroupLength = %s",
        mPatternTechnologyIdentifier,
        mFontUseFlags,
        mMetricUnitsPerUnitBaseX, mMetricUnitBaseX,
        mMetricUnitsPerUnitBaseY, mMetricUnitBaseY,
        mMaxCharacterBoxWidth,
        mMaxCharacterBoxHeight,
        mFNORepeatingGroupLength,
        mFNIRepeatingGroupLength,
        mPatternDataAlignment,
        mRasterPatternDataCount,
        mFNPRepeatingGroupLength,
        mFNMRepeatingGroupLength));

    // Each optional group appears only when at least one of its fields is non-null, mirroring
    // determineRequiredFixedDataSize.
    if (mShapeUnitBaseX != null ||
        mShapeUnitBaseY != null ||
        mShapeUnitsPerUnitBaseX != null ||
        mShapeUnitsPerUnitBaseY != null)
    {
      builder.append (String.format (", shapeUnitX = 1/%s * %s, shapeUnitBaseY = 1/%s * %s",
        mShapeUnitsPerUnitBaseX, mShapeUnitBaseX,
        mShapeUnitsPerUnitBaseY, mShapeUnitBaseY));
    }
    if (mOutlinePatternDataCount != null)
    {
      builder.append (", outlinePatternDataCount = ");
      builder.append (mOutlinePatternDataCount);
    }
    if (mFNNRepeatingGroupLength != null ||
        mFNNDataCount != null ||
        mFNNIBMNameCount != null)
    {
      builder.append (", fnnRepeatingGroupLength = ");
      builder.append (mFNNRepeatingGroupLength);
      builder.append (", fnnDataCount = ");
      builder.append (mFNNDataCount);
      builder.append (", fnnIBMNameCount = ");
      builder.append (mFNNIBMNameCount);
    }
    if (mExtensionFontTriplet != null)
    {
      builder.append (", extensionFontTriplet = ");
      builder.append (mExtensionFontTriplet);
    }
    builder.append ("]");
   
    return builder.toString ();
  }

}
