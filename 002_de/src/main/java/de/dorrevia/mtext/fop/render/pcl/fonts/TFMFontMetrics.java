/*
 * Parses a tagged font metrics stream into one TFMTypeface per directory and keeps them in a map
 * keyed by each typeface's unique association ID, with the first typeface also stored under the
 * null key. The constructor reads a two-byte version, walks the chain of directories once to count
 * typefaces, then reads each directory's 12-byte tag entries. Data longer than four bytes is
 * reached through the entry's offset field, with a seek back afterwards. Tag handlers fill the
 * nested general-info, symbol, typeface-metric, character-metric, kerning and PANOSE holders. The
 * subfile type has to be read before the symbol map, and the symbol map before any per-character
 * metric tag, because later handlers unbox values set by earlier ones. After parsing, a typeface
 * scales design-unit values through a lazily created converter and maps symbol ids to chars
 * through smMslTable or directly.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * This class represents a font metric managed by a TFM file.
 */
public class TFMFontMetrics
{
	/**
	 * Tag identifiers matched against the first short of each 12-byte directory entry in the
	 * constructor's switch; there is no constant for 409, so such a tag falls to the default
	 * branch like any other unknown value.
	 */
	static final short tagSUBFILE = 400;
	static final short tagCOPYRIGHT = 401;
	static final short tagCOMMENT = 402;
	static final short tagSYMBOLMAP = 403;
	static final short tagSYMBOLSETDIR = 404;
	static final short tagUNIQUEASSOCID = 405;
	static final short tagPOINT = 406;
	static final short tagNOMINALPOINT = 407;
	static final short tagDESIGNUNITS = 408;
	static final short tagTYPESTRUCT = 410;
	static final short tagSTROKEWT = 411;
	static final short tagSPACING = 412;
	static final short tagSLANT = 413;
	static final short tagAPPEARWIDTH = 414;
	static final short tagSERIFSTYLE = 415;
	static final short tagTYPESTYLE = 416;
	static final short tagTYPEFACE = 417;
	static final short tagTFSOURCE = 418;
	static final short tagAVERAGEWD = 419;
	static final short tagMAXWIDTH = 420;
	static final short tagINTERWORDSP = 421;
	static final short tagRECLINESP = 422;
	static final short tagCAPHEIGHT = 423;
	static final short tagXHEIGHT = 424;
	static final short tagASCENT = 425;
	static final short tagDESCENT = 426;
	static final short tagLOWERASCENT = 427;
	static final short tagLOWERDESCENT = 428;
	static final short tagUNDERDEPTH = 429;
	static final short tagUNDERTHICK = 430;
	static final short tagUPPERACCENT = 431;
	static final short tagLOWERACCENT = 432;
	static final short tagHORIZONTALESC = 433;
	static final short tagVERTICALESC = 434;
	static final short tagLEFTEXTENT = 435;
	static final short tagRIGHTEXTENT = 436;
	static final short tagCHARASCENT = 437;
	static final short tagCHARDESCENT = 438;
	static final short tagKERNPAIRS = 439;
	static final short tagSECTORKERN = 440;
	static final short tagTRACKKERN = 441;
	static final short tagTFSELECTSTR = 442;
	static final short tagPANOSE = 443;
	/**
	 * Data type codes index the type_size array built in the constructor, which gives the byte
	 * size of one element; that size times the entry's element count decides whether the data sits
	 * inline in the entry's 4-byte field or at an offset.
	 */
	static final short tagBYTE = 1;
	static final short tagASCII = 2;
	static final short tagSHORT = 3;
	static final short tagLONG = 4;
	static final short tagRATIONAL = 5;
	static final short tagSIGNEDBYTE = 16;
	static final short tagSIGNEDSHORT = 17;
	static final short tagSIGNEDLONG = 18;
	/**
	 * Filled once by the static initializer at the end of the class; symbolToUnicode indexes it
	 * directly with the symbol id when the subfile type is 0, so an id that is negative or past
	 * the end raises ArrayIndexOutOfBoundsException.
	 */
	static final char[] smMslTable;
	
	/**
	 * This class represents a typeface managed by a TFM file.
	 */
	public static class TFMTypeface
	{
		/**
		 * Used only by UnitConverterTrueType, where it feeds both the em size factor and the
		 * measure size factor; the constructor sets it to 300.0.
		 */
		private final double mDpi;
		/**
		 * Divided into 7.2E07 to give UnitConverter's final size factor, and multiplied into the
		 * measure size factor of both converter subclasses, so it enters every recomputeSize
		 * result twice.
		 */
		private final double mUnitsOfMeasure;
		
		/**
		 * All section holders below are created empty together with the typeface and filled field
		 * by field by the TFMFontMetrics constructor as tags arrive; mPanose stays null unless a
		 * PANOSE tag is read.
		 */
		public TFMTypeface(float dpi, float unitsOfMeasure)
		{
			mUnitsOfMeasure = unitsOfMeasure;
			mDpi = 300.0;
		}
		
	    // general information
		private final TFMGeneralInfo mGeneral = new TFMGeneralInfo();
	    // TFM Panose (if present)
		private TFMPanose mPanose;
	    // The various typeface metrics
		private final TFMTypefaceMetrics mTypefaceMetrics = new TFMTypefaceMetrics(); 
	    // The various character metrics
		private final TFMCharacterMetrics mCharacterMetrics = new TFMCharacterMetrics();
		
		TFMGeneralInfo getGeneralInfo()
		{
			return mGeneral;
		}
		
		/**
		 * Returns null when the typeface's directory had no PANOSE tag, since only that tag's
		 * handler creates the object.
		 */
		TFMPanose getPanose()
		{
			return mPanose;
		}
	
		/**
		 * The 'General Information Section' is divided into subfiles. 
	     * This class manages the data contained in the 'General Information subfile'.
		 */
		public static class TFMGeneralInfo
		{
			/**
			 * Set only to 0 or 2 by the SUBFILE tag handler, which throws for any other value; it
			 * stays null if that tag is missing, and symbolToUnicode then throws
			 * NullPointerException when its switch unboxes it.
			 */
			private Integer mType = null; // General Information subfile type
			private String mUniqueAssociationID = null;
			private String mTypeface = null; // Typeface
			// Source of the typeface
			private String mTypefaceSource = null;
			private String mCopyright = null; // Copyright notice for the TFM file data.
			private String mComment = null; // A place for the creator's comments or notes

			// A typeface selection string for displaying a font selection dialog
			private String mTypefaceSelectionString = null;
			// Number of characters in the typeface
			private Integer mNumberCharacters = null;
			/**
			 * Set to block_size / 14 by the symbol set directory handler, so a 42-element
			 * directory gives 3 sets and any remainder is dropped.
			 */
			private Integer mNumberSymbolSets = null; // Number of symbol sets

			public Integer getType()
			{
				return mType;
			}

			public String getUniqueAssociationID()
			{
				return mUniqueAssociationID;
			}

			public String getTypeface()
			{
				return mTypeface;
			}

			public String getTypefaceSource()
			{
				return mTypefaceSource;
			}

			public String getCopyright()
			{
				return mCopyright;
			}

			public String getComment()
			{
				return mComment;
			}

			public String getTypefaceSelectionString()
			{
				return mTypefaceSelectionString;
			}

			/**
			 * Count taken from the SYMBOLMAP tag's element count; it stays null until that tag is
			 * read, and every per-character metric handler unboxes it as its loop bound.
			 */
			public Integer getNumberCharacters()
			{
				return mNumberCharacters;
			}

			public Integer getNumberSymbolSets()
			{
				return mNumberSymbolSets;
			}
		}

	    /**
	     * This class manages a PANOSE (if present).
	     */
		static class TFMPanose
		{
			/**
			 * Ten raw bytes kept in the order they appear in the file; they are set once by the
			 * constructor and have no setters.
			 */
			private final byte mFamilyType;
			private final byte mSerifStyle;
			private final byte mWeight;
			private final byte mProportion;
			private final byte mContrast;
			private final byte mStrokeVariation;
			private final byte mArmStyle;
			private final byte mLetterform;
			private final byte mMidline;
			private final byte mXHeight;

		    /**
		     * Constructor.
		     * 
		     * @param stream the reader needed to read the data.
		     * @throws IOException
		     */
			public TFMPanose(TFMFileReader stream) throws IOException
			{
		    	
				// Reads ten consecutive bytes from the stream's current position, which the
				// TFMFontMetrics constructor has already moved to the tag's data (its offset when
				// the data is longer than four bytes); the field order here must match the byte
				// order in the file.
				mFamilyType = stream.readTFMByte();
				mSerifStyle = stream.readTFMByte();
				mWeight = stream.readTFMByte();
				mProportion = stream.readTFMByte();
				mContrast = stream.readTFMByte();
				mStrokeVariation = stream.readTFMByte();
				mArmStyle = stream.readTFMByte();
				mLetterform = stream.readTFMByte();
				mMidline = stream.readTFMByte();
				mXHeight = stream.readTFMByte();
			}
		    
			/**
			 * The Family type.
			 */
		    byte getFamilyType()
			{
				return mFamilyType;
			}
		    /**
		     * The Serif style.
		     * 
		     */
		    byte getSerifStyle()
			{
				return mSerifStyle;
			}
		    /**
		     * The weight.
		     */
		    byte getWeight()
			{
				return mWeight;
			}
		    /**
		     * The proportion.
		     */
		    byte getProportion()
			{
				return mProportion;
			}
		    /**
		     * The contrast.
		     */
		    byte getContrast()
			{
				return mContrast;
			}
		    /**
		     * The stroke variation.
		     */
		    byte getStrokeVariation()
			{
				return mStrokeVariation;
			}
		    /**
		     * The arm style.
		     */
		    byte getArmStyle()
			{
				return mArmStyle;
			}
		    /**
		     * The letterform.
		     */
		    byte getLetterform()
			{
				return mLetterform;
			}
		    /**
		     * The midline.
		     */
		    byte getMidline()
			{
				return mMidline;
			}
		    /**
		     * The X-height.
		     */
		    byte getXHeight()
			{
				return mXHeight;
			}
		}
	
		/**
		 * This class represents the various typeface metrics contained in the 'Typeface Metrics Section'.
		 */
		public static class TFMTypefaceMetrics
		{
		    // the various metrics
			private Double mPoint = null;
			private Double mNominalPointSize = null;
			/**
			 * Read as a rational; both unit converters divide by it and TTFconverter multiplies by
			 * it, so a typeface without a DESIGNUNITS tag throws NullPointerException on its first
			 * conversion.
			 */
			private Double mDesignUnits = null;
			private Short mStrokeWeight = null;
			private Short mAppearanceWidth = null;
			// the serif style
			private Short mSerifStyle = null; 
			private Short mTypeStyle = null;
			// the typeface structure
			private Short mTypeStruct = null; 
			private Short mSpacing = null;
			private Short mSlant = null;
			// the average character width
			private Double mAverageWidth = null; 
			private Short m_maximumWidth = null;
			private Short mInterWordSpacing = null;
			private Short mRecommendedLineSpacing = null;
			/**
			 * These six metrics use -1 rather than null to mean that their tag was absent, so
			 * callers see -1 for a missing value instead of a null Short.
			 */
			private short mCapheight = -1;
			private short mXHeight = -1;
			private short mAscent = -1;
			private short mDescent = -1
			;
			private short mLowercaseAscent = -1;
			private short mLowercaseDescent = -1;
			
			/**
			 * Unlike the -1 defaults above, these boxed fields stay null when their tag is
			 * missing.
			 */
			private Short mUnderscoreDescent = null;
			private Short mUnderscoreThickness = null;
			
			private Short mUppercaseAccentHeight = null;
			private Short mLowercaseAccentHeight = null;

			/**
			 * Copied from the SPACING tag's value by the constructor, widened to double; it stays
			 * 0.0 if that tag is absent.
			 */
			private double mPitch = 0.0;
			
			/**
			 * Returns the same field as getCapheight.
			 */
			public short getCapHeight()
			{
				return mCapheight;
			}

			public short getXHeight()
			{
				return mXHeight;
			}
			
			public short getAscent()
			{
				return mAscent;
			}
			
			public short getDescent()
			{
				return mDescent;
			}
			
			public short getLowercaseAscent()
			{
				return mLowercaseAscent;
			}
			
			public short getLowercaseDescent()
			{
				return mLowercaseDescent;
			}
	
			public Double getPoint()
			{
				return mPoint;
			}

			public Double getNominalPointSize()
			{
				return mNominalPointSize;
			}

			public Double getDesignUnits()
			{
				return mDesignUnits;
			}

			public Short getStrokeWeight()
			{
				return mStrokeWeight;
			}

			public Short getAppearanceWidth()
			{
				return mAppearanceWidth;
			}

			public Short getSerifStyle()
			{
				return mSerifStyle;
			}

			public Short getTypeStyle()
			{
				return mTypeStyle;
			}

			public Short getTypeStruct()
			{
				return mTypeStruct;
			}

			public Short getSpacing()
			{
				return mSpacing;
			}

			public Short getSlant()
			{
				return mSlant;
			}

			public Double getAverageWidth()
			{
				return mAverageWidth;
			}

			public Short getM_maximumWidth()
			{
				return m_maximumWidth;
			}

			public Short getInterWordSpacing()
			{
				return mInterWordSpacing;
			}

			public Short getRecommendedLineSpacing()
			{
				return mRecommendedLineSpacing;
			}

			/**
			 * Returns the same field as getCapHeight.
			 */
			public short getCapheight()
			{
				return mCapheight;
			}
			
			public Short getUnderscoreDescent()
			{
				return mUnderscoreDescent;
			}

			public Short getUnderscoreThickness()
			{
				return mUnderscoreThickness;
			}
			
			public Short getUppercaseAccentHeight()
			{
				return mUppercaseAccentHeight;
			}
			
			public Short getLowercaseAccentHeight()
			{
				return mLowercaseAccentHeight;
			}
			
			public double getPitch()
			{
				return mPitch;
			}
		}
		
		public TFMTypefaceMetrics getMetrics()
		{
			return mTypefaceMetrics;
		}
		
	    /**
	     * This class manages the characters that are members of the typeface described by the TFM file.
	     */
		public static class TFMSymbolInfo
		{
		    // the character set
			private char[] mSymbolMap = null;
	
		    /**
		     * This class represents a set of symbols available in the typeface.
		     */
			public static class TFMSymbolSetDirectory
			{
				/**
				 * The two names are strings read from offsets stored in the 14-byte directory
				 * entry; mSymbolIndex holds mSymbolLength shorts read from a third offset in the
				 * same entry.
				 */
				private String mSymbolName = null;
				private String mSelectionName = null;
				private Short mSymbolLength = null;
				private short[] mSymbolIndex = null;
				
				public String getSymbolName()
				{
					return mSymbolName;
				}
				
				public String getSelectionName()
				{
					return mSelectionName;
				}

				public Short getSymbolLength()
				{
					return mSymbolLength;
				}

				public short[] getSymbolIndex()
				{
					return mSymbolIndex;
				}
			}
	
		    // all the symbol set names supported by typeface
			private TFMSymbolSetDirectory[] m_symbolSetDirectory = null;
			
			/**
			 * One char per symbol map entry, produced by symbolToUnicode while the SYMBOLMAP tag
			 * is parsed; null before that tag.
			 */
			public char[] getSymbolMap()
			{
				return mSymbolMap;
			}
		}
	
		/**
		 * Filled by the SYMBOLMAP and SYMBOLSETDIR handlers, which replace its arrays wholesale.
		 */
		private final TFMSymbolInfo m_symbol = new TFMSymbolInfo();
		
		public TFMSymbolInfo getSymbolInfo()
		{
			return m_symbol;
		}
		
		/**
		 * This class manages the 'Character Metrics Section' of the TFM file. 
	     */
		public static class TFMCharacterMetrics
		{
			public static class TFMCharacterInfo
			{
				/**
				 * All six values default to 0 and are overwritten per character by the matching
				 * metric tag, so a typeface without, say, a LEFTEXTENT tag reports 0 for every
				 * left extent.
				 */
				private short mHorizontalEscapement = 0;
				private short mVerticalEscapement = 0;
				private short mLeftExtent = 0;
				private short mRightExtent = 0;
				private short mCharacterAscent = 0;
				private short mCharacterDescent = 0;
				
				/**
				 * The width is the horizontal escapement widened to int.
				 */
				public int getWidth()
				{
					return mHorizontalEscapement;
				}
				
				public short getHorizontalEscapement()
				{
					return mHorizontalEscapement;
				}
	
				public short getVerticalEscapement()
				{
					return mVerticalEscapement;
				}
				
				public short getLeftExtent()
				{
					return mLeftExtent;
				}
				
				public short getRightExtent()
				{
					return mRightExtent;
				}
				
				public short getCharacterAscent()
				{
					return mCharacterAscent;
				}
				
				public short getCharacterDescent()
				{
					return mCharacterDescent;
				}
			}
			
		    // the nested character metrics
			private TFMCharacterInfo[] mCharacters = null;
			
			/**
			 * The array is sized by the SYMBOLMAP count and filled with the same index as the
			 * symbol map, so getCharacters()[i] describes getSymbolInfo().getSymbolMap()[i].
			 */
			public TFMCharacterInfo[] getCharacters()
			{
				return mCharacters;
			}
		}
	
		public TFMCharacterMetrics getCharacterMetrics()
		{
			return mCharacterMetrics;
		}
		
	    /**
	     * This class manages the kerning informations, i.e., the pairwise horizontal spacing.
	     */
		static class TFMKerning
		{
			// number of kern pairs
			private final Short mNumberPairs = null;
			// the list of kern pairs, read from tag 439
			private TFMKernPairs[] mKernPairs = null;
			// number of kerning characters
			private final Short mNumberKernChars = null;
			// number of sectors in the KERN KEY
			private final Short mNumberSectors = null; 
			// the sector kerning characters, read from tag 440
			private TFMSectorKernChar[] mSectorKernChar = null;
			// the track kern values, read from tag 441
			private final Short mNumberTracks = null;
			private TFMTrackKern[] mTrackKern = null;
		
	
			/**
			 * This class represents kerning information for pair of characters.
			 */
			static class TFMKernPairs
			{
				/**
				 * Three shorts read in this order for each pair from the KERNPAIRS data.
				 */
				private Short mFirstCharIndex = null;
				private Short mSecondCharIndex = null;
				private Short mKernValue = null;
			
				Short getFirstCharIndex()
				{
					return mFirstCharIndex;
				}
			
				Short getSecondCharIndex()
				{
					return mSecondCharIndex;
				}
			
				Short getKernValue()
				{
					return mKernValue;
				}
			}
			
			/**
		     * This class represents a character whose kerning is described using a sector key.
		     */
			static class TFMSectorKernChar
			{
				/**
				 * Each character carries one left and one right array whose length is the sector
				 * count read once at the start of the SECTORKERN data.
				 */
				private Short mCharIndex = null;
				private short[] mLeftSector = null;
				private short[] mRightSector = null;
				
				Short getCharIndex()
				{
					return mCharIndex;
				}
				
				short[] getLeftSector()
				{
					return mLeftSector;
				}
				
				short[] getRightSector()
				{
					return mRightSector;
				}
			}
			
		    /**
		     * This class represents a track.
		     */
			static class TFMTrackKern
			{
				/**
				 * Five shorts read in this order for each track from the TRACKKERN data.
				 */
				private Short mTrackValue = null;
				private Short mMaxPointSize = null;
				private Short mMinPointSize = null;
				private Short mMaxKern = null;
				private Short mMinKern = null;
				
				Short getTrackValue()
				{
					return mTrackValue;
				}
				
				Short getMaxPointSize()
				{
					return mMaxPointSize;
				}
				
				Short getMinPointSize()
				{
					return mMinPointSize;
				}
				
				Short getMaxKern()
				{
					return mMaxKern;
				}
				
				Short getMinKern()
				{
					return mMinKern;
				}
			}
		
			Short getNumberTracks()
			{
				return mNumberTracks;
			}
		
			Short getNumberPairs()
			{
				return mNumberPairs;
			}
		
			TFMKernPairs[] getKernPairs()
			{
				return mKernPairs;
			}
		
			Short getNumberKernChars()
			{
				return mNumberKernChars;
			}
		
			Short getNumberSectors()
			{
				return mNumberSectors;
			}
		
			TFMSectorKernChar[] getSectorKernChar()
			{
				return mSectorKernChar;
			}
		
			TFMTrackKern[] getTrackKern()
			{
				return mTrackKern;
			}
		}
		
		/**
		 * Filled by the KERNPAIRS, SECTORKERN and TRACKKERN handlers; a repeated tag replaces the
		 * earlier array.
		 */
		private final TFMKerning mKerning = new TFMKerning();
		
		/**
		 * This class calculate the multiplicating factor to get the final size. 
	    	*/
		public class TTFconverter
		{
			/**
			 * Computed on the first convert call and reused afterwards, so later changes to the
			 * point or design units are not picked up.
			 */
			private double mFactor;
			private boolean mFactorSet = false;
		
			/**
			 * Scales n by designUnits * (1/72) / point / 2048 and rounds; with a point of 1/72 and
			 * 8192 design units the factor is 4, so convert(250) returns 1000.
			 */
			public int convert(int n)
			{
				if (!mFactorSet)
				{
					// Both are unboxed from the typeface metrics, so a missing POINT or
					// DESIGNUNITS tag throws NullPointerException here on first use.
					double point = mTypefaceMetrics.mPoint;
					double designUnits = mTypefaceMetrics.mDesignUnits;
		        
					mFactor = designUnits * POINT_TTF / point / 2048.0;
					mFactorSet = true;
				}
				return (int)Math.round(n * mFactor);
			}
		}
		
		private TTFconverter mTtfConverter = null;
		
		// reference point sizes of TrueType and Intellifont fonts
		private static final double POINT_TTF = 1.0/72.0;
		/**
		 * getUnitConverter compares the typeface's point with this value and POINT_TTF (about
		 * 0.0138889); the two differ by only about 0.000059, so the point's nearness to either
		 * decides which converter is used.
		 */
		private static final double POINT_INTELLIFONT = 0.013829919648166844;
		
		/**
		 * Creates the converter on first request and returns the same instance afterwards, so its
		 * cached factor is computed once per typeface.
		 */
		public TTFconverter getTtfUnitConverter()
		{
			if (mTtfConverter == null)
				mTtfConverter = new TTFconverter();
			return mTtfConverter;
		}

	    /**
	     * This class convert the font size in value useful to PCL 5.
	     */
		private abstract class UnitConverter
		{
			/**
			 * The typeface's point as read at converter creation; only the subclasses use it,
			 * Intellifont in its measure size factor and TrueType in its em size.
			 */
			private final double mPoint;
			private boolean mFactorsSet = false;
			/**
			 * Equals 7.2E07 / mUnitsOfMeasure; with 72000 units of measure it is 1000, so a
			 * rounded measure size of 5 becomes a final size of 5000.
			 */
			protected double mFinalSizeFactor;
			private double mDesignUnits;
		
			protected UnitConverter(double point)
			{
				mPoint = point;
			}
		
			protected double getPoint()
			{
				return mPoint;
			}
		
			protected double getDesignUnits()
			{
				return mDesignUnits;
			}
		
			/**
			 * Runs at the start of both convert overloads; it reads the design units and fixes all
			 * factors at first use, then calls the subclass hook, which relies on those values
			 * being set.
			 */
			protected final void ensureFactorsSet()
			{
				if (!mFactorsSet)
				{
					mDesignUnits = mTypefaceMetrics.mDesignUnits;
			
					mFinalSizeFactor = 7.2E07 / mUnitsOfMeasure;
					
					setFactors(mPoint, mDesignUnits);
					mFactorsSet = true;
				}
			}
			
			/**
			 * Hook overridden by both subclasses to derive their own factors; the base version
			 * does nothing.
			 */
			protected void setFactors(double point, double designUnits) {}
			
			/**
			 * Pipeline: the subclass computes a measure size, which is rounded to a whole number,
			 * multiplied by mFinalSizeFactor, and rounded again to int.
			 */
			public final int convert(int value, int fontSize)
			{
				ensureFactorsSet();
				double measureSize = computeMeasureSize(value, fontSize);
				
				double finalSize = computeFinalSize(measureSize);
				long intFinalSize = Math.round(finalSize);
				return (int) intFinalSize;
			}
			
			/**
			 * Still rounds the measure size to a whole number inside computeFinalSize, so the
			 * result is a whole multiple of mFinalSizeFactor; only the final rounding to int is
			 * skipped.
			 */
			public final double convert(double value, int fontSize)
			{
				ensureFactorsSet();
				double measureSize = computeMeasureSize(value, fontSize);
				
				double finalSize = computeFinalSize(measureSize);
				return finalSize;
			}
		
			protected abstract double computeMeasureSize(int value, int fontSize);

			protected abstract double computeMeasureSize(double value, int fontSize);
			
			/**
			 * The rounding here makes tiny measure sizes collapse; a measure size of 0.4 becomes 0
			 * and so does the final size, whatever the factor.
			 */
			private double computeFinalSize(double measureSize)
			{
				long intMeasureSize = Math.round(measureSize);
				double finalSize = intMeasureSize * mFinalSizeFactor;
				return finalSize;
			}
		}
		
	    /**
	     * This class convert the font size in value useful to PCL 5 when the font is an Intellifonts font.
	     */
		private class UnitConverterIntellifont extends UnitConverter
		{
			/**
			 * Set once by setFactors from units of measure, point and design units; both
			 * computeMeasureSize overloads multiply value and fontSize by it.
			 */
			private double mMeasureSizeFactor;
			
			public UnitConverterIntellifont(double point)
			{
				super(point);
			}
		
			@Override
			protected void setFactors(double point, double designUnits)
			{
				// With 72000 units of measure, a point of 0.0138 and 1000 design units the factor
				// is 72000 * 0.0138 / 1000 / 1000 = 0.0009936; value 500 at fontSize 10 then gives
				// 4.968, which rounds to 5 and, with a final factor of 1000, yields 5000.
				mMeasureSizeFactor = mUnitsOfMeasure * point / 1000 / designUnits;
			}
		
			@Override
			protected double computeMeasureSize(int value, int fontSize)
			{
				return value * fontSize * mMeasureSizeFactor;
			}
		
			@Override
			protected double computeMeasureSize(double value, int fontSize)
			{
				return value * fontSize * mMeasureSizeFactor;
			}
		}
		
	    /**
	     * This class convert the font size in value useful to PCL 5 when the font is an TrueType font.
	     */
		private class UnitConverterTrueType extends UnitConverter
		{
			/**
			 * Em size factor is mDpi / 1000; with mDpi 300 it is 0.3.
			 */
			private double mEmSizeFactor;
			private double mMeasureSizeFactor;
		
			public UnitConverterTrueType(double point)
			{
				super(point);
			}
		
			@Override
			protected void setFactors(double point, double designUnits)
			{
				// Ignores its point and designUnits arguments: the em size uses getPoint() and the
				// measure uses getDesignUnits() later. With mDpi 300 and 72000 units of measure
				// the measure size factor is 240.
				mEmSizeFactor = mDpi / 1000.0;
				mMeasureSizeFactor = mUnitsOfMeasure / mDpi;
			}
		
			/**
			 * Rounds fontSize * 0.3 * point to a whole number; fontSize 10000 with a point of 1/72
			 * gives 41.67, which becomes 42 before any further step.
			 */
			private long getEmSize(int fontSize)
			{
				double emSize = fontSize * mEmSizeFactor * getPoint();
				return Math.round(emSize);
			}
		
			/**
			 * Divides by the design units read in ensureFactorsSet, then scales by mUnitsOfMeasure
			 * / mDpi.
			 */
			private double convertMeasureSize(double value)
			{
				double measureSizeIntermediate = value / getDesignUnits();
				double measureSize = measureSizeIntermediate * mMeasureSizeFactor;
				return measureSize;
			}
		
			@Override
			protected double computeMeasureSize(int value, int fontSize)
			{
				// With fontSize 12000 and a point of 1/72 the em size is 50; value 1024 over 2048
				// design units then gives 51200 / 2048 = 25, times 240 is 6000, and the final
				// factor of 1000 yields 6,000,000.
				long emSize = getEmSize(fontSize);
				double measureSize = convertMeasureSize(value * emSize);
				
				return measureSize;
			}
			
			@Override
			protected double computeMeasureSize(double value, int fontSize)
			{
				long emSize = getEmSize(fontSize);
				double measureSize = convertMeasureSize(value * emSize);
				
				return measureSize;
			}
		}
		
		/**
		 * Created by getUnitConverter on the first recomputeSize call and kept for the typeface's
		 * lifetime.
		 */
		private UnitConverter mUnitConverter = null;
		
		/**
		 * Picks the converter whose reference point lies nearer to the typeface's point; the point
		 * is unboxed here, so a typeface without a POINT tag throws NullPointerException. For
		 * example, a point of exactly 1/72 selects UnitConverterTrueType, and 0.0138 selects
		 * UnitConverterIntellifont.
		 */
		private UnitConverter getUnitConverter()
		{
			if (mUnitConverter == null)
			{
		        double point = mTypefaceMetrics.mPoint;
		        // pick the converter whose reference point is closest to the font's point
		
		        double diffTtf = Math.abs(POINT_TTF - point);
		        double diffIntelli = Math.abs(POINT_INTELLIFONT - point);
		        // A tie sends the typeface to UnitConverterIntellifont, because only a strictly
		        // smaller TrueType difference selects it.
		        if (diffTtf < diffIntelli)
		        	mUnitConverter = new UnitConverterTrueType(point);
		        else
		        	mUnitConverter = new UnitConverterIntellifont(point);
			}
			return mUnitConverter;
		}

		/**
		 * Scales a value given in design units to the given font size.
		 */
		public int recomputeSize(int value, int iFontSize)
		{
			// The first call fixes the converter and its factors, so POINT and DESIGNUNITS must
			// have been read by then; the result is an int rounded from the final size.
			return getUnitConverter().convert(value, iFontSize);
		}
		
		/**
		 * Uses the same converter and factors as the int overload, but returns the unrounded final
		 * size.
		 */
		public double recomputeSize(double value, int iFontSize)
		{
			return getUnitConverter().convert(value, iFontSize);
		}
		
	    /**
	     * This method returns the Unicode character associated to the symbol map index.
	     * 
	     * @param charId the charId of a symbol map owned character.
	     * @return the Unicode character associated with charId.
	     * @throws IOException
	     */
		public char symbolToUnicode(int charId) throws IOException
		{
			// Called during parsing for each SYMBOLMAP entry, so the SUBFILE tag has to come
			// earlier in the directory; otherwise mType is still null and unboxing it here throws
			// NullPointerException.
			switch(mGeneral.mType)
			{
	        case 0: // MSL number
				// The id is used directly as an index into smMslTable.
				return smMslTable[charId];
			case 1:
		    // Symbol set list
				throw new TFMException("Mapping characters to 'Symbol set list' (subfile type 1) not yet supported!");
			case 2:
	            // direct character code
				return (char) charId;
			default:
				throw new TFMException("Unsupported symbol map mapping (subfile type " + mGeneral.mType + ")");
			}
		}
		
		/**
		 * This id is the key under which the constructor stores the typeface in mTypefaces; it is
		 * null if the directory had no UNIQUEASSOCID tag.
		 */
		public String getId()
		{
			return getGeneralInfo().getUniqueAssociationID();
		}		
	}

	/**
	 * Built by getVersion(TFMFileReader) from the first two bytes, for example "1.2.3" or
	 * "-1.2.3".
	 */
	private final String mVersion;
	
	/**
	 * Keyed by unique association ID, with the first typeface parsed also stored under the null
	 * key, so two typefaces with IDs A and B give three keys: null, A and B.
	 */
	private final HashMap<String, TFMTypeface> mTypefaces;
	
	/**
	 * Returns the map itself, whose values contain the first typeface twice when its ID is not
	 * null.
	 */
	public HashMap<String, TFMTypeface> getTypefaces()
	{
		return mTypefaces;
	}

	/**
	 * Returns the entry stored under the null key, normally the first typeface; a later typeface
	 * with a null ID replaces that entry.
	 */
	public TFMTypeface getTypeface()
	{
		return getTypeface(null);
	}

	/**
	 * A null selectionId behaves like getTypeface(); an unknown ID returns null.
	 */
	public TFMTypeface getTypeface(String selectionId)
	{
		return mTypefaces.get(selectionId);
	}

	/**
	 * The major byte's high bit selects the leading "-" and is masked off; the minor byte's two
	 * nibbles give the second and third parts.
	 */
	private String getVersion(TFMFileReader stream) throws IOException
	{	
	    // first 2 bytes are the version (major, minor)
		byte majorv = stream.readTFMByte();
		// Both bytes are signed, so the masks below work on sign-extended values; masking with
		// 0xF0 and 0xF still keeps only the wanted nibble.
		byte minorv = stream.readTFMByte();
	    // get the minor: first half byte
		int min = (minorv & 0xF0) >> 4;
	    // get the sub-minor: second half byte
		int submin = minorv & 0xF;
	    // get the type: first bit
		int type = majorv & (2 << 6);
		// With major byte 1 and minor byte 0x23 the result is "1.2.3"; here the high bit is clear,
		// so the signed byte prints as a non-negative number.
		if (type == 0)
			return String.valueOf(majorv)+"."+String.valueOf(min)+"."+String.valueOf(submin);
		// With major byte 0x81 and minor byte 0x23 the result is "-1.2.3", because masking with
		// 127 drops the high bit before printing.
		return "-"+String.valueOf(majorv & 127)+"."+String.valueOf(min)+"."+String.valueOf(submin);
	}
	
    /**
     * This method returns count of the number of typefaces descripted by the file.
     * 
     * Each directory contains an offset to the tags of the typeface descripted next and a pointer 
     * to the directory descripting the next typeface, or 0 if the current one is the last. 
     * 
     * @param stream the reader to get the data from.
     * @return the number of typefaces descriped by the file.
     * @throws IOException
     */
	private short getNumberTypefaces(TFMFileReader stream) throws IOException
	{
		// The position just after the version bytes is saved and restored at the end, so the
		// constructor can read the same first directory offset again.
		int first_dir = stream.getPosition();
	    // get the offset from the first tag of the first typeface
		int dir_offset = stream.readTFMInt();
		// Directories are laid out as a tag count short followed by 12-byte tag entries and then a
		// 4-byte pointer to the next directory.
		stream.seek(dir_offset);
		boolean done = false;
		// The count starts at 1 because the directory reached through the first offset is counted
		// before the loop runs.
		short numTypefaces = 1;
		// The next directory pointer sits after the count and all entries; for a directory at
		// offset 100 with 5 tags it is read at 5 * 12 + 100 + 2 = 162.
		while (!done)
		{
		    // get the first directory information
			short num_tags = stream.readTFMShort();
	        // get from this info the location of the offset to the location to the next directory
			int typeface_offset_location = num_tags * 12 + dir_offset + 2;
	        // go there
			stream.seek(typeface_offset_location);
	        // this gives us the offset of the next directory (or 0 if this is the last)
			int next_typeface = stream.readTFMInt();
			// A zero pointer marks the last directory; any other value becomes the base for the
			// next location computation.
			if (next_typeface == 0)
				done = true;
			else
			{
		        // the offset is not 0 so it points to the next directory
				dir_offset = next_typeface;
				stream.seek(next_typeface);
		        // update the number of typefaces
				numTypefaces++;
			}
		}
		// Restoring the position lets the constructor's first readTFMInt return the same first
		// directory offset that started this walk.
		stream.seek(first_dir);
		return numTypefaces;
	}
	
	public TFMFontMetrics(InputStream in, float dpi, float unitsOfMeasure) throws IOException
	{
		// Wraps the stream in a TFMFileReader and parses everything eagerly; all parsing errors
		// surface from this constructor as IOException or TFMException.
		this(new TFMFileReader(in), dpi, unitsOfMeasure);
	}

	/**
	 * The whole file is parsed here: a typeface's tags are read in directory order, and handlers
	 * depend on earlier tags as described on symbolToUnicode and the per-character metric
	 * handlers.
	 */
	public TFMFontMetrics(TFMFileReader fTFM, float dpi, float unitsOfMeasure) throws IOException
	{
	    // the byte size of one element in a block belonging to a specific data type
		short[] type_size = new short[19];
		// The array has 19 slots so that codes up to 18 can index it; codes 0 and 6 through 15
		// keep size 0, which makes their length 0 and treats their data as inline.
		type_size[tagBYTE] = 1; // Byte
		type_size[tagASCII] = 1; // Ascii
		type_size[tagSHORT] = 2; // Short (2 bytes)
		type_size[tagLONG] = 4; // Long (4 bytes)
		type_size[tagRATIONAL] = 8; // 2 Longs
		type_size[tagSIGNEDBYTE] = 1; // Signed Byte
		type_size[tagSIGNEDSHORT] = 2; // Signed Short
		type_size[tagSIGNEDLONG] = 4; // Signed Long
	    // get the version info
		mVersion = getVersion(fTFM);
	    // this returns how many typefaces are contained in the file
		int iTypefaceCount = getNumberTypefaces(fTFM);
		// Filled only after each typeface's tags are all read, so a failure partway through a
		// later typeface aborts the constructor with no map kept.
		mTypefaces = new HashMap<String, TFMTypeface>();
		// Tracks whether the null key has been given to a typeface yet; only the first typeface
		// parsed claims it here.
		boolean firstSet = false;
	        // step through the fonts in the file
	        for(short idxTypeface = 0; idxTypeface < iTypefaceCount; idxTypeface++)
	        {
		        // Each directory gets a fresh typeface whose holders start empty, so tags missing
		        // from this directory leave their null, -1 or 0 defaults.
		        TFMTypeface currentTypeface = new TFMTypeface(dpi, unitsOfMeasure);
		    // get the directory at the offset
		    int dir_offset = fTFM.readTFMInt();
		        // On the first pass the stream sits right after the version bytes, where
		        // getNumberTypefaces left it; on later passes it sits at the previous directory's
		        // next pointer, because every tag leaves the stream at the end of its 12-byte
		        // entry.
		        fTFM.seek(dir_offset);
		    // get the number of tags
		        short number_tags = fTFM.readTFMShort();
		    
		    // read all the tags
		        for(short idxTag = 0; idxTag < number_tags; idxTag++)
		        {
			    // tag value
		            short tag_value = fTFM.readTFMShort();
			    // tag data type
		            short data_type = fTFM.readTFMShort();
			    // tag data block_size
		            int block_size = fTFM.readTFMInt();
			    // length in bytes of the data
		            long length = type_size[data_type] * block_size;
			    // we will go here again when reading the next tag
		            int pos = 0;
			    // offset of data (4 bytes field) for tags longer than 4 bytes
		            int offset = 0;
			    // go there only for tags which don't fit in 4 bytes
		            if (length > 4)
		            {
		            	// For a SHORT tag with 3 elements the length is 6, so the field holds an
		            	// offset; pos marks the end of this entry and is sought back to after the
		            	// handler, but only when the offset read was nonzero.
		            	offset = fTFM.readTFMInt();
		            	pos = fTFM.getPosition();
		            	fTFM.seek(offset);
		            }
			    
			    // Handlers for inline data read exactly four bytes (a value plus padding) so that
			    // the stream ends at the next entry; handlers for offset data may read any amount,
			    // since the stream is moved back afterwards.
			    switch(tag_value)
			    {

				case tagSUBFILE:
				{
					// The subfile type is read as a full 4-byte int, which fills the inline field.
					int type = fTFM.readTFMInt();
					switch (type)
					{
						
					// Only types 0 and 2 are stored, and symbolToUnicode later relies on this
					// value to choose between the table and the direct cast.
					case 0:
					case 2:
						currentTypeface.mGeneral.mType = type;
						break;
					case 1:
						throw new TFMException("Mapping characters to 'Symbol set list' (subfile type 1) not yet supported!");
					default:
						throw new TFMException("Unsupported symbol map mapping (subfile type " + type + ")");
					}
						
					break;
				}
					
					
				case tagCOPYRIGHT:
				{
					// The string is read either inline or at the offset, depending on length.
					currentTypeface.mGeneral.mCopyright = fTFM.readTFMString();
					// For an inline string, the bytes from block_size up to 4 are skipped;
					// block_size 3 skips one byte. The stream then lands at the end of the entry
					// when the string read took block_size bytes.
					if (length <= 4)
						for (long idxByte = block_size; idxByte < 4; idxByte++)
							fTFM.readTFMByte();
					break;
				}

				// simply contains comments
				case tagCOMMENT:
				{
					currentTypeface.mGeneral.mComment = fTFM.readTFMString();
					if (length <= 4)
						for (long idxByte = block_size; idxByte < 4; idxByte++)
							fTFM.readTFMByte();
					
					break;
				}

				case tagSYMBOLMAP:
				{
					// The element count gives both the symbol map length and the character metrics
					// length, and also sets mNumberCharacters, which the per-character metric
					// handlers use as their loop bound.
					int numChars = block_size;
					currentTypeface.mGeneral.mNumberCharacters = numChars;
					currentTypeface.m_symbol.mSymbolMap = new char[numChars];
			        currentTypeface.mCharacterMetrics.mCharacters = new TFMTypeface.TFMCharacterMetrics.TFMCharacterInfo[numChars];
					// Symbols
					for (int idxChar = 0; idxChar < numChars; idxChar++)
					{
		            	// Each entry is a short symbol id mapped through symbolToUnicode, so the
		            	// subfile type must already be set; the placeholder character info created
		            	// next is what later metric tags overwrite.
		            	currentTypeface.m_symbol.mSymbolMap[idxChar] = currentTypeface.symbolToUnicode(fTFM.readTFMShort());
	                    // put empty char
						currentTypeface.mCharacterMetrics.mCharacters[idxChar] = new TFMTypeface.TFMCharacterMetrics.TFMCharacterInfo();
						
					}
					
					break;
				}

				// Symbol Set Directory
				case tagSYMBOLSETDIR:
				{
					// each symbol set entry is 14 bytes long
					int numSymsets = block_size / 14;
					
			        // Each entry is 14 bytes: name offset (4), selection name offset (4), index
			        // offset (4) and index length (2).
			        currentTypeface.mGeneral.mNumberSymbolSets = numSymsets;
					currentTypeface.m_symbol.m_symbolSetDirectory = new TFMTypeface.TFMSymbolInfo.TFMSymbolSetDirectory[numSymsets];
					// for each (Symbol Set)
					for (int idxSymset = 0; idxSymset < numSymsets; idxSymset++)
					{
						// create the object
						currentTypeface.m_symbol.m_symbolSetDirectory[idxSymset] = new TFMTypeface.TFMSymbolInfo.TFMSymbolSetDirectory();
						TFMTypeface.TFMSymbolInfo.TFMSymbolSetDirectory currentSymbolSetDirectory = currentTypeface.m_symbol.m_symbolSetDirectory[idxSymset];
						// read name at offset
						int offSymset = fTFM.readTFMInt();
						// The position after each offset field is saved before jumping to the
						// string and restored after it, so the next field of the same entry is
						// read in sequence.
						int pos1 = fTFM.getPosition();
						fTFM.seek(offSymset);
						currentSymbolSetDirectory.mSymbolName = fTFM.readTFMString();
						fTFM.seek(pos1);
						// read selName at offset (to be displayed when choosing fonts)
						int offSelection = fTFM.readTFMInt();
						int pos2 = fTFM.getPosition();
						fTFM.seek(offSelection);
						currentSymbolSetDirectory.mSelectionName = fTFM.readTFMString();
						fTFM.seek(pos2);
			            
						// The index offset and index length fields are read back to back, so pos3
						// marks the start of the next 14-byte entry.
						int index_offset = fTFM.readTFMInt();
						short index_length = fTFM.readTFMShort();
			    	    
						// The index shorts are read at index_offset, then the stream returns to
						// pos3 for the next set.
						int pos3 = fTFM.getPosition();
						currentSymbolSetDirectory.mSymbolLength = index_length;
						currentSymbolSetDirectory.mSymbolIndex = new short[index_length];
						fTFM.seek(index_offset);
			            
			            // for each char of the symbol set
						for (short idxIndex = 0; idxIndex < index_length; idxIndex++)
						{   	// index value
							currentSymbolSetDirectory.mSymbolIndex[idxIndex] = fTFM.readTFMShort();
						}
						// Without this seek the next entry's name offset would be read from the
						// end of the index data.
						fTFM.seek(pos3); // next name
					}
					
					break;
				}

				case tagUNIQUEASSOCID:
					// This string later becomes the typeface's key in mTypefaces through getId.
					currentTypeface.mGeneral.mUniqueAssociationID = fTFM.readTFMString();
					if (length <= 4)
						for (long idxByte = block_size; idxByte < 4; idxByte++)
							fTFM.readTFMByte();
					break;

				case tagPOINT:
					// RATIONAL elements are 8 bytes, so this tag always takes the offset branch
					// and needs no padding; the same holds for NOMINALPOINT, DESIGNUNITS and
					// AVERAGEWD.
					currentTypeface.mTypefaceMetrics.mPoint = fTFM.readTFMRational();
					break;

				case tagNOMINALPOINT:
					currentTypeface.mTypefaceMetrics.mNominalPointSize = fTFM.readTFMRational();
					break;

				case tagDESIGNUNITS:
					currentTypeface.mTypefaceMetrics.mDesignUnits = fTFM.readTFMRational();
					break;

				case tagHORIZONTALESC:
					// The loop bound comes from the SYMBOLMAP count rather than this tag's
					// block_size, so the symbol map has to be read first; otherwise unboxing
					// mNumberCharacters throws NullPointerException. The same holds for the five
					// metric tags below.
					for (int idxChar = 0; idxChar < currentTypeface.mGeneral.mNumberCharacters.intValue(); idxChar++)
						currentTypeface.mCharacterMetrics.mCharacters[idxChar].mHorizontalEscapement = fTFM.readTFMShort();
					break;

				case tagVERTICALESC:
					for (int idxChar = 0; idxChar < currentTypeface.mGeneral.mNumberCharacters.intValue(); idxChar++)
						currentTypeface.mCharacterMetrics.mCharacters[idxChar].mVerticalEscapement = fTFM.readTFMShort();
					break;

				case tagLEFTEXTENT:
					for (int idxChar = 0; idxChar < currentTypeface.mGeneral.mNumberCharacters.intValue(); idxChar++)
						currentTypeface.mCharacterMetrics.mCharacters[idxChar].mLeftExtent = fTFM.readTFMShort();
					break;

				case tagRIGHTEXTENT:
					for (int idxChar = 0; idxChar < currentTypeface.mGeneral.mNumberCharacters.intValue(); idxChar++)
						currentTypeface.mCharacterMetrics.mCharacters[idxChar].mRightExtent = fTFM.readTFMShort();
					break;

				case tagCHARASCENT:
					for (int idxChar = 0; idxChar < currentTypeface.mGeneral.mNumberCharacters.intValue(); idxChar++)
						currentTypeface.mCharacterMetrics.mCharacters[idxChar].mCharacterAscent = fTFM.readTFMShort();
					break;

				case tagCHARDESCENT:
					for (int idxChar = 0; idxChar < currentTypeface.mGeneral.mNumberCharacters.intValue(); idxChar++)
						currentTypeface.mCharacterMetrics.mCharacters[idxChar].mCharacterDescent = fTFM.readTFMShort();
					break;

				case tagKERNPAIRS:
				{
					// The pair count is the first short of the tag data rather than the block
					// size; each pair then takes three shorts (6 bytes).
					short iPairCount = fTFM.readTFMShort();
					currentTypeface.mKerning.mKernPairs = new TFMTypeface.TFMKerning.TFMKernPairs[iPairCount];
					for (short idxPair = 0; idxPair < iPairCount; idxPair++)
					{
						currentTypeface.mKerning.mKernPairs[idxPair] = new TFMTypeface.TFMKerning.TFMKernPairs();
						TFMTypeface.TFMKerning.TFMKernPairs kernPairs = currentTypeface.mKerning.mKernPairs[idxPair];
						kernPairs.mFirstCharIndex = fTFM.readTFMShort();
						kernPairs.mSecondCharIndex = fTFM.readTFMShort();
						kernPairs.mKernValue = fTFM.readTFMShort();
					}
					break;
				}
					
				case tagSECTORKERN:
				{
					// The data starts with the character count and then the sector count, and each
					// character record takes 1 + 2 * sectors shorts; with 2 sectors that is 5
					// shorts, or 10 bytes.
					short iKernCount = fTFM.readTFMShort();
					currentTypeface.mKerning.mSectorKernChar = new TFMTypeface.TFMKerning.TFMSectorKernChar[iKernCount];
					short iSectorsCount = fTFM.readTFMShort();
					for (short idxKern = 0; idxKern < iKernCount; idxKern++)
					{
						currentTypeface.mKerning.mSectorKernChar[idxKern] = new TFMTypeface.TFMKerning.TFMSectorKernChar();
						TFMTypeface.TFMKerning.TFMSectorKernChar sectorKernChar = currentTypeface.mKerning.mSectorKernChar[idxKern];
						sectorKernChar.mCharIndex = fTFM.readTFMShort();
						short[] leftSector = new short[iSectorsCount];
						short[] rightSector = new short[iSectorsCount];
						for (short idxSector = 0; idxSector < iSectorsCount; idxSector++)
							leftSector[idxSector] = fTFM.readTFMShort();
						for (short idxSector = 0; idxSector < iSectorsCount; idxSector++)
							rightSector[idxSector] = fTFM.readTFMShort();
						sectorKernChar.mLeftSector = leftSector;
						sectorKernChar.mRightSector = rightSector;
					}
					break;
				}
					
				case tagTRACKKERN:
				{
					// The track count is the first short of the data, and each track takes five
					// shorts (10 bytes).
					short tracksCount = fTFM.readTFMShort();
					currentTypeface.mKerning.mTrackKern = new TFMTypeface.TFMKerning.TFMTrackKern[tracksCount];
					for (short idxTrack = 0; idxTrack < tracksCount; idxTrack++)
					{
						currentTypeface.mKerning.mTrackKern[idxTrack] = new TFMTypeface.TFMKerning.TFMTrackKern();
						TFMTypeface.TFMKerning.TFMTrackKern trackKern = currentTypeface.mKerning.mTrackKern[idxTrack];
						trackKern.mTrackValue = fTFM.readTFMShort();
						trackKern.mMaxPointSize = fTFM.readTFMShort();
						trackKern.mMinPointSize = fTFM.readTFMShort();
						trackKern.mMaxKern = fTFM.readTFMShort();
						trackKern.mMinKern = fTFM.readTFMShort();
					}
					break;
				}

				case tagTFSELECTSTR:
					currentTypeface.mGeneral.mTypefaceSelectionString = fTFM.readTFMString();
					if (length <= 4)
						for (long idxByte = block_size; idxByte < 4; idxByte++)
							fTFM.readTFMByte();
					
					break;

				case tagSLANT:
					// A signed short value followed by a 2-byte pad fills the 4-byte inline field;
					// the other short-valued metric tags below follow the same pattern.
					currentTypeface.mTypefaceMetrics.mSlant = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagRECLINESP:
					currentTypeface.mTypefaceMetrics.mRecommendedLineSpacing = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				
				case tagSTROKEWT:
					// A one-byte value read as unsigned, followed by one pad byte and a pad short,
					// keeps the read at four bytes.
					currentTypeface.mTypefaceMetrics.mStrokeWeight = fTFM.readTFMUnsignedByte();
					fTFM.readTFMByte(); // dummy
					fTFM.readTFMShort(); // dummy
					break;
					

				case tagCAPHEIGHT:
					currentTypeface.mTypefaceMetrics.mCapheight = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagXHEIGHT:
					currentTypeface.mTypefaceMetrics.mXHeight = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagASCENT:
					currentTypeface.mTypefaceMetrics.mAscent = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagDESCENT:
					currentTypeface.mTypefaceMetrics.mDescent = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagLOWERASCENT:
					currentTypeface.mTypefaceMetrics.mLowercaseAscent = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagLOWERDESCENT:
					currentTypeface.mTypefaceMetrics.mLowercaseDescent = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				
					case tagUNDERDEPTH:
						currentTypeface.mTypefaceMetrics.mUnderscoreDescent = fTFM.readTFMShort();
						fTFM.readTFMShort();
						break;
				case tagUNDERTHICK:
					currentTypeface.mTypefaceMetrics.mUnderscoreThickness = fTFM.readTFMShort();
					fTFM.readTFMShort();
					
					break;

				case tagUPPERACCENT:
					currentTypeface.mTypefaceMetrics.mUppercaseAccentHeight = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagLOWERACCENT:
					currentTypeface.mTypefaceMetrics.mLowercaseAccentHeight = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagAVERAGEWD:
					currentTypeface.mTypefaceMetrics.mAverageWidth = fTFM.readTFMRational();
					break;

				case tagMAXWIDTH:
					currentTypeface.mTypefaceMetrics.m_maximumWidth = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagINTERWORDSP:
					currentTypeface.mTypefaceMetrics.mInterWordSpacing = fTFM.readTFMShort();
					fTFM.readTFMShort();
					break;

				case tagSPACING:
					currentTypeface.mTypefaceMetrics.mSpacing = fTFM.readTFMShort();
					// The spacing value is also kept as mPitch (widened to double), which getPitch
					// returns.
					currentTypeface.mTypefaceMetrics.mPitch = currentTypeface.mTypefaceMetrics.mSpacing;
					fTFM.readTFMShort(); // dummy
					break;

				case tagAPPEARWIDTH:
					currentTypeface.mTypefaceMetrics.mAppearanceWidth = fTFM.readTFMUnsignedByte();
				    fTFM.readTFMByte(); // dummy
				    fTFM.readTFMShort(); // dummy
				    
				    break;
				
				case tagSERIFSTYLE:
					currentTypeface.mTypefaceMetrics.mSerifStyle = fTFM.readTFMUnsignedByte();
					fTFM.readTFMByte(); // dummy
					fTFM.readTFMShort(); // dummy
					break;

				case tagTYPESTYLE:
					currentTypeface.mTypefaceMetrics.mTypeStyle = fTFM.readTFMUnsignedByte();
					fTFM.readTFMByte();
					fTFM.readTFMShort();
					break;

				case tagTYPEFACE:
					currentTypeface.mGeneral.mTypeface = fTFM.readTFMString();
					if (length <= 4)
						for (long idxByte = block_size; idxByte < 4; idxByte++)
							fTFM.readTFMByte();
					break;

				case tagTFSOURCE:
					currentTypeface.mGeneral.mTypefaceSource = fTFM.readTFMString();
					if (length <= 4)
						for (long idxByte = block_size; idxByte < 4; idxByte++)
							fTFM.readTFMByte();
					break;

				case tagTYPESTRUCT:
					currentTypeface.mTypefaceMetrics.mTypeStruct = fTFM.readTFMUnsignedByte();
					fTFM.readTFMByte();
					fTFM.readTFMShort();
					break;

				case tagPANOSE:
					// The PANOSE constructor reads ten bytes from wherever the stream is, which
					// for ten-byte data is the tag's offset.
					currentTypeface.mPanose = new TFMTypeface.TFMPanose(fTFM);
					break;

					// For an inline tag this consumes the 4-byte field; for an offset tag the four
					// bytes are read at the offset, and the stream is then moved back as usual.
					default:
					{
						// unknown tag: skip its 4 byte data field
						fTFM.readTFMInt();
					}
				}
		        	// if the offset was used, go back to the tag directory
				if (offset != 0)
					fTFM.seek(pos);
				}
			// The first typeface parsed is stored under the null key here, and so it is what
			// getTypeface() returns.
			if (!firstSet)
			{
				firstSet = true;
				mTypefaces.put(null, currentTypeface);
			}
			// The typeface is also stored under its own ID; a later typeface with the same ID
			// replaces the earlier entry, and a null ID overwrites the null key entry set above.
			String id = currentTypeface.getId();
			mTypefaces.put(id, currentTypeface);
			}
	        }
	        
		/**
		 * Returns the string built by getVersion(TFMFileReader) during construction.
		 */
		public String getVersion()
	        {
	            return mVersion;
	        }
	        
		/**
		 * Runs once at class load, before any constructor, so symbolToUnicode can index the table
		 * while the first file is parsed.
		 */
		static
	        {
			// Entries are laid out eight per row, each row prefixed by the index of its first
			// element, so an id can be found by its row comment plus its position in the row.
			smMslTable = new char[]
			                {
	    /*    0 */ 0x0020, 0x0021, 0x0022, 0x0023, 0x0024, 0x0025, 0x0026, 0,
	    /*    8 */ 0x2019, 0x0028, 0x0029, 0x002A, 0x002B, 0x002C, 0x002D, 0x002E,
	    /*   16 */ 0x002F, 0x0030, 0x0031, 0x0032, 0x0033, 0x0034, 0x0035, 0x0036,
	    /*   24 */ 0x0037, 0x0038, 0x0039, 0x003A, 0x003B, 0x003C, 0x003D, 0x003E,
	    /*   32 */ 0x003F, 0x0040, 0x0041, 0x0042, 0x0043, 0x0044, 0x0045, 0x0046,
	    /*   40 */ 0x0047, 0x0048, 0x0049, 0x004A, 0x004B, 0x004C, 0x004D, 0x004E,
	    /*   48 */ 0x004F, 0x0050, 0x0051, 0x0052, 0x0053, 0x0054, 0x0055, 0x0056,
	    /*   56 */ 0x0057, 0x0058, 0x0059, 0x005A, 0x005B, 0x005C, 0x005D, 0x005E,
	    /*   64 */ 0x005F, 0, 0x2018, 0x0061, 0x0062, 0x0063, 0x0064, 0x0065,
	    /*   72 */ 0x0066, 0x0067, 0x0068, 0x0069, 0x006A, 0x006B, 0x006C, 0x006D,
	    /*   80 */ 0x006E, 0x006F, 0x0070, 0x0071, 0x0072, 0x0073, 0x0074, 0x0075,
	    /*   88 */ 0x0076, 0x0077, 0x0078, 0x0079, 0x007A, 0x007B, 0x007C, 0x007D,
	    /*   96 */ 0x007E, 0x2592, 0, 0x00C0, 0x00C2, 0x00C8, 0x00CA, 0x00CB,
	    /*  104 */ 0x00CE, 0x00CF, 0x00B4, 0x0060, 0x02C6, 0x00A8, 0x02DC, 0x00D9,
	    /*  112 */ 0x00DB, 0x00AF, 0x00DD, 0x00FD, 0x00B0, 0x00C7, 0x00E7, 0x00D1,
	    /*  120 */ 0x00F1, 0x00A1, 0x00BF, 0x00A4, 0x00A3, 0x00A5, 0x00A7, 0x0192,
	    /*  128 */ 0x00A2, 0x00E2, 0x00EA, 0x00F4, 0x00FB, 0x00E1, 0x00E9, 0x00F3,
	    /*  136 */ 0x00FA, 0x00E0, 0x00E8, 0x00F2, 0x00F9, 0x00E4, 0x00EB, 0x00F6,
	    /*  144 */ 0x00FC, 0x00C5, 0x00EE, 0x00D8, 0x00C6, 0x00E5, 0x00ED, 0x00F8,
	    /*  152 */ 0x00E6, 0x00C4, 0x00EC, 0x00D6, 0x00DC, 0x00C9, 0x00EF, 0x00DF,
	    /*  160 */ 0x00D4, 0x00C1, 0x00C3, 0x00E3, 0x0110, 0x00F0, 0x00CD, 0x00CC,
	    /*  168 */ 0x00D3, 0x00D2, 0x00D5, 0x00F5, 0x0160, 0x0161, 0x00DA, 0x0178,
	    /*  176 */ 0x00FF, 0x00DE, 0x00FE, 0x00B7, 0x00B5, 0x00B6, 0x00BE, 0x2212,
	    /*  184 */ 0x00BC, 0x00BD, 0x00AA, 0x00BA, 0x00AB, 0x25A0, 0x00BB, 0x00B1,
	    /*  192 */ 0x00A6, 0x00A9, 0x00AC, 0x00AD, 0x00AE, 0x00B2, 0x00B3, 0x00B8,
	    /*  200 */ 0x00B9, 0x00D7, 0x00F7, 0x263A, 0x263B, 0x2665, 0x2666, 0x2663,
	    /*  208 */ 0x2660, 0x2022, 0x25D8, 0x25EF, 0x25D9, 0x2642, 0x2640, 0x266A,
	    /*  216 */ 0x266B, 0x263C, 0x25BA, 0x25C4, 0x2195, 0x203C, 0x25AC, 0x21A8,
	    /*  224 */ 0x2191, 0x2193, 0x2192, 0x2190, 0x2319, 0x2194, 0x25B2, 0x25BC,
	    /*  232 */ 0x20A7, 0x2310, 0x2591, 0x2593, 0x2502, 0x2524, 0x2561, 0x2562,
	    /*  240 */ 0x2556, 0x2555, 0x2563, 0x2551, 0x2557, 0x255D, 0x255C, 0x255B,
	    /*  248 */ 0x2510, 0x2514, 0x2534, 0x252C, 0x251C, 0x2500, 0x253C, 0x255E,
	    /*  256 */ 0x255F, 0x255A, 0x2554, 0x2569, 0x2566, 0x2560, 0x2550, 0x256C,
	    /*  264 */ 0x2567, 0x2568, 0x2564, 0x2565, 0x2559, 0x2558, 0x2552, 0x2553,
	    /*  272 */ 0x256B, 0x256A, 0x2518, 0x250C, 0x2588, 0x2584, 0x258C, 0x2590,
	    /*  280 */ 0x2580, 0x03B1, 0x03B2, 0x0393, 0x03C0, 0x03A3, 0x03C3, 0x03C4,
	    /*  288 */ 0x03A6, 0x0398, 0x2126, 0x03B4, 0x221E, 0x03C6, 0x03B5, 0x2229,
	    /*  296 */ 0x2261, 0x2265, 0x2264, 0x2320, 0x2321, 0x2248, 0x2219, 0x221A,
	    /*  304 */ 0, 0x25AA, 0x013F, 0x0140, 0x2113, 0x0149, 0x2032, 0x2033,
	    /*  312 */ 0x2020, 0x2122, 0x2017, 0x02C7, 0x02DA, 0xFFFF, 0xFFFF, 0xFFFF,
	    /*  320 */ 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x2215, 0x2014, 0x2013, 0x2021,
	    /*  328 */ 0x0131, 0x0027, 0xFFFF, 0x2219, 0x207F, 0x2302, 0, 0x0138,
	    /*  336 */ 0, 0, 0x0166, 0x0167, 0x014A, 0x014B, 0x0111, 0,
	    /*  344 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  352 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  360 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  368 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  376 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  384 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  392 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  400 */ 0x0102, 0x0103, 0x0100, 0x0101, 0x0104, 0x0105, 0x0106, 0x0107,
	    /*  408 */ 0, 0, 0x010C, 0x010D, 0, 0, 0x010E, 0x010F,
	    /*  416 */ 0x011A, 0x011B, 0x0116, 0x0117, 0x0112, 0x0113, 0x0118, 0x0119,
	    /*  424 */ 0, 0, 0, 0, 0x0122, 0x0123, 0, 0,
	    /*  432 */ 0x012E, 0x012F, 0x012A, 0x012B, 0, 0, 0x0136, 0x0137,
	    /*  440 */ 0x0139, 0x013A, 0x013D, 0x013E, 0x013B, 0x013C, 0x0143, 0x0144,
	    /*  448 */ 0x0147, 0x0148, 0x0145, 0x0146, 0x0150, 0x0151, 0x014C, 0x014D,
	    /*  456 */ 0x0154, 0x0155, 0x0158, 0x0159, 0x0156, 0x0157, 0x015A, 0x015B,
	    /*  464 */ 0, 0, 0x0164, 0x0165, 0x0162, 0x0163, 0x0168, 0x0169,
	    /*  472 */ 0, 0, 0x0170, 0x0171, 0x016E, 0x016F, 0x016A, 0x016B,
	    /*  480 */ 0x0172, 0x0173, 0x0179, 0x017A, 0x017B, 0x017C, 0x0128, 0x0129,
	    /*  488 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  496 */ 0, 0, 0, 0, 0x221A, 0x221D, 0x212F, 0x025B,
	    /*  504 */ 0x2234, 0x0393, 0x2206, 0x0398, 0x039B, 0x039E, 0x03A0, 0x03A3,
	    /*  512 */ 0x03A5, 0x03A6, 0x03A8, 0x03A9, 0x2207, 0x2202, 0x03C2, 0x2260,
	    /*  520 */ 0xFFFF, 0x2235, 0x03B1, 0x03B2, 0x03B3, 0x03B4, 0x03B5, 0x03B6,
	    /*  528 */ 0x03B7, 0x03B8, 0x03B9, 0x03BA, 0x03BB, 0x03BC, 0x03BD, 0x03BE,
	    /*  536 */ 0x03BF, 0x03C0, 0x03C1, 0x03C3, 0x03C4, 0x03C5, 0x03C6, 0x03C7,
	    /*  544 */ 0x03C8, 0x03C9, 0x03D1, 0x03D5, 0x03D6, 0x2243, 0x2262, 0x21D1,
	    /*  552 */ 0x21D2, 0x21D3, 0x21D0, 0x21D5, 0x21D4, 0x21C4, 0x21C6, 0xFFFF,
	    /*  560 */ 0xFFFF, 0x2200, 0x2203, 0x22A4, 0x22A5, 0x22C3, 0x2208, 0x220B,
	    /*  568 */ 0x2209, 0x2282, 0x2283, 0x2284, 0x2285, 0x2286, 0x2287, 0x2295,
	    /*  576 */ 0x2299, 0x2297, 0x2296, 0x2298, 0x2227, 0x2227, 0x22BB, 0x2384,
	    /*  584 */ 0x20DD, 0x22A3, 0x22A2, 0x222B, 0x222E, 0x2220, 0x2205, 0x05D0,
	    /*  592 */ 0x05D1, 0x05D2, 0x212D, 0x2111, 0x211C, 0x2128, 0x250C, 0x2514,
	    /*  600 */ 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF,
	    /*  608 */ 0x2510, 0x2518, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF,
	    /*  616 */ 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x2213, 0x2329, 0x232A, 0xFFFF,
	    /*  624 */ 0x2245, 0x2197, 0x2198, 0x2199, 0x2196, 0x25B3, 0x25B7, 0x25BD,
	    /*  632 */ 0x25C1, 0x226A, 0x226B, 0x2237, 0x2359, 0x03DD, 0x210F, 0x2112,
	    /*  640 */ 0xFFFF, 0x2118, 0x2211, 0xFFFF, 0xFFFF, 0xFFFF, 0x256D, 0x2570,
	    /*  648 */ 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x2610, 0x25CA, 0x256E,
	    /*  656 */ 0x256F, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x25C6, 0x220B,
	    /*  664 */ 0x2217, 0xFFFF, 0xFFFF, 0xFFFF, 0x221F, 0x220F, 0, 0,
	    /*  672 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  680 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  688 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  696 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  704 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  712 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  720 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  728 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  736 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  744 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  752 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  760 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  768 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  776 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  784 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  792 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  800 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  808 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  816 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  824 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  832 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  840 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  848 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  856 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  864 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  872 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  880 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  888 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  896 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  904 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  912 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  920 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  928 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  936 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  944 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  952 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  960 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  968 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  976 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  984 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /*  992 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /* 1000 */ 0x2070, 0x2074, 0x2075, 0x2076, 0x2077, 0x2078, 0x2079, 0,
	    /* 1008 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /* 1016 */ 0, 0x201C, 0x201D, 0x201E, 0x2003, 0x2002, 0, 0x2009,
	    /* 1024 */ 0, 0, 0, 0, 0x2026, 0, 0xFFFF, 0x017E,
	    /* 1032 */ 0, 0, 0x2120, 0, 0x211E, 0, 0, 0,
	    /* 1040 */ 0xFB01, 0xFB02, 0xFB00, 0xFB03, 0xFB04, 0xFFFF, 0, 0x0133,
	    /* 1048 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /* 1056 */ 0, 0, 0, 0, 0x2105, 0x011E, 0x011F, 0x015E,
	    /* 1064 */ 0x015F, 0x0130, 0, 0x201A, 0x2030, 0x20AC, 0, 0,
	    /* 1072 */ 0, 0, 0, 0, 0, 0, 0, 0,
	    /* 1080 */ 0, 0, 0, 0, 0x02C9, 0xFFFF, 0x02D8, 0xEFFF,
	    /* 1088 */ 0x02D9, 0xFFFF, 0x0153, 0x0152, 0x2039, 0x203A, 0x25A1, 0x0141,
	    /* 1096 */ 0x0142, 0x02DD, 0x02DB, 0x21B5, 0x00AE, 0x00A9, 0x2122, 0x00AE,
	    /* 1104 */ 0x00A9, 0x2122, 0x017D, 0x0132, 0x25AB, 0x25E6, 0x25CB, 0x25CF,
	    /* 1112 */ 0x21B2, 0x21E5, 0x2423, 0x00AD, 0xFFFF
	    }
	        ;
	    	}
}
