/*
 * Models a PCL soft font header command: a 64-byte font descriptor kept as separate fields,
 * followed by the character definitions. Loading runs through completeLoad, which reads the
 * descriptor size and format byte and builds a format-specific PCLSoftFont subclass (bitmapped for
 * formats 0 and 20, TrueType for 15). That instance reads the fixed header, any descriptor
 * extension and format extras through overridable hooks, and then reads characters until the
 * stream ends. completeSave writes the same fields in the same order, calls the matching save
 * hooks and appends each non-null character. Nested symbolic value classes map raw header bytes to
 * named constants, and the underline getters report header values to FOP in millipoints.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.PCLIOException;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCloseBracketHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;
import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.FontUnderlineMetrics;

/**
 * Most descriptor fields hold raw PCL header units, and setters return this so calls can be
 * chained. Subclasses widen the descriptor through getDescriptorSize, getExtraHeaderSize and the
 * load/save hooks. To load characters they must also implement PCLSoftFontImplementation, because
 * loadCharacters casts this to that type.
 */
public class PCLSoftFont extends PCLCloseBracketHandler implements PCLCommandHandler, FontUnderlineMetrics {
	protected static final Log log = LogFactory.getLog(PCLSoftFont.class);

	/**
	 * setStructure splits this value across two bytes: the low three bits (0x1f & 7 = 7) go to
	 * bits 5-7 of the style LSB, giving 0xE0. Bits 3-4 ((0x1f >> 3) & 3 = 3) go to bits 0-1 of the
	 * style MSB. All five structure bits end up set.
	 */
	private static final int STRUCTURE_UNKNOWN = 0x001f;
	
	/**
	 * Header format bytes. completeLoad accepts only 0 and 20 (bitmapped) and 15 (TrueType);
	 * formats 10 and 11 reach its default branch and are rejected.
	 */
	public static final int FORMAT_0  = 0x00;
	public static final int FORMAT_10 = 0x0a;
	public static final int FORMAT_11 = 0x0b;
	public static final int FORMAT_15 = 0x0f;
	public static final int FORMAT_20 = 0x14;
	
	/**
	 * These defaults describe a new, empty font; loadHeader overwrites the descriptor fields with
	 * values from the stream.
	 */
	private FontType     mFontType = FontType.BOUND_0_255;
	private int          mStyleMSB;
	/**
	 * Holds no meaning here; it is kept so completeSave writes back the same byte that loadHeader
	 * read.
	 */
	private int          mReservedAfterStyleMSB;
	private int          mBaselinePosition;
	private int          mCellWidth;
	private int          mCellHeight;
	private Orientation  mOrientation = Orientation.PORTRAIT;
	/**
	 * Raw spacing byte, 0 or 1, that mirrors mProportional; setProportional and loadHeader keep
	 * the two in step, and completeSave writes only this one.
	 */
	private int          mSpacing;
	private boolean      mProportional;
	/**
	 * Packed symbol set: value << 5 plus a letter index. For example, 277 decodes in loadHeader to
	 * 277 >> 5 = 8 and 277 & 31 = 21, which is 'A' + 20 = 'U', giving "8U".
	 */
	private int          mSymbolSet;
	private PCLCodepage  mCodepage = null;
	/**
	 * Integer part only; mPitchExtended adds a fraction in 1/256 steps, and getPitch combines the
	 * two.
	 */
	protected int        mPitch;
	/**
	 * Integer part only; mHeightExtended adds a fraction in 1/256 steps, and getHeight combines
	 * the two.
	 */
	protected int        mHeight;
	private int          mXHeight;
	private WidthType    mWidthType = WidthType.NORMAL;
	private int          mStyleLSB;
	private StrokeWeight mStrokeWeight = StrokeWeight.MEDIUM;
	/**
	 * setTypeface overwrites both typeface bytes; until then the LSB keeps this default and the
	 * MSB is 0.
	 */
	private int          mTypefaceLSB = 0xfe;
	private int          mTypefaceMSB;
	private int          mSerifStyle;
	private Quality      mQuality = Quality.LETTER;
	private Placement    mPlacement = Placement.NORMAL;
	/**
	 * Kept in dots of mResolutionY and written as a single byte, so only the low 8 bits survive a
	 * save. loadHeader reads this value signed.
	 */
	private int          mUnderlinePosition;
	private int          mUnderlineThickness;
	private int          mTextHeight;
	private int          mTextWidth;
	private int          mFirstCode;
	private int          mLastCode;
	protected int        mPitchExtended;
	protected int        mHeightExtended;
	private int          mCapHeight;
	private int          mFontNumber;
	/**
	 * Fixed 16-byte name field written as is by completeSave; setFontName zero-pads shorter names
	 * and truncates longer ones.
	 */
	private byte[]       mFontName = new byte[16];
	protected int        mHeaderFormat;
	/**
	 * Slot i holds the character with code mFirstCode + i, and a null slot means no definition;
	 * getCharacter relies on the array covering the whole code range.
	 */
	private PCLCharacter[] mCharacters = new PCLCharacter[0];
	/**
	 * Stays 0 until embed stores the index it wrote with the font ID command.
	 */
	private int          mFontId = 0;
	
	// X,Y resolution of coordinate system the font was created in
	protected int        mResolutionX = 300;
	/**
	 * mResolutionY is the divisor when underline metrics are converted to millipoints; nothing in
	 * this class changes either resolution.
	 */
	protected int        mResolutionY = 300;
	
	//================================================================================================
	
	public static class FontType extends LoadableObject.SymbolicValueBase {
		// map for font type values (used for translation from raw values)
		private static HashMap FONT_TYPES = new HashMap(10);
		
		public final static FontType BOUND_32_127 = new FontType(0, FONT_TYPES);
		public final static FontType BOUND_32_255 = new FontType(1, FONT_TYPES);
		public final static FontType BOUND_0_255  = new FontType(2, FONT_TYPES);
		public final static FontType UNBOUND_MSL  = new FontType(10, FONT_TYPES);
		public final static FontType UNBOUND_UNICODE  = new FontType(11, FONT_TYPES);
		
		/**
		 * Looks the raw value up in the map that the named constants pass to the base constructor.
		 * An unknown value does not fail: it yields a new FontType built through the public
		 * constructor with a null map, so a reference comparison against any named constant is
		 * false for it.
		 */
		public static FontType translate(int value) {
			FontType translated = (FontType)translate(value, FONT_TYPES);
			return null != translated ? translated : new FontType(value);
		}
		
		public FontType(int value) {
			this(value, null);
		}
		
		private FontType(int value, HashMap regMap) {
			super(value, regMap);
		}
	}

	//================================================================================================
	
	public static class Orientation extends LoadableObject.SymbolicValueBase {
		// map for orientation values (used for translation from raw values)
		private static HashMap ORIENTATIONS = new HashMap(10);
		
		/**
		 * Raw values 0-3; translate also produces objects for other values, but loadHeader rejects
		 * any loaded orientation outside 0-3.
		 */
		public final static Orientation PORTRAIT         = new Orientation(0, ORIENTATIONS);
		public final static Orientation LANDSCAPE        = new Orientation(1, ORIENTATIONS);
		public final static Orientation REVERSE_PORTRAIT = new Orientation(2, ORIENTATIONS);
		public final static Orientation REVERSE_LANDSCAPE= new Orientation(3, ORIENTATIONS);
		
		/**
		 * Aliases by rotation angle; each one is the same object as the named constant on its
		 * right.
		 */
		public final static Orientation ORIENTATION_0  = PORTRAIT;
		public final static Orientation ORIENTATION_90 = LANDSCAPE;
		public final static Orientation ORIENTATION_180= REVERSE_PORTRAIT;
		public final static Orientation ORIENTATION_270= REVERSE_LANDSCAPE;
		
		public static Orientation translate(int value) {
			Orientation translated = (Orientation)translate(value, ORIENTATIONS);
			return null != translated ? translated : new Orientation(value);
		}
		
		public Orientation(int value) {
			this(value, null);
		}
		
		private Orientation(int value, HashMap regMap) {
			super(value, regMap);
		}
	}
	
	//================================================================================================
	
	public static class WidthType extends LoadableObject.SymbolicValueBase {
		// map for width type values (used for translation from raw values)
		private static HashMap WIDTH_TYPES = new HashMap(10);

		/**
		 * Signed raw values; loadHeader reads this byte with readByte, so 0xFB arrives as -5 and
		 * translates to ULTRA_COMPRESSED.
		 */
		public final static WidthType ULTRA_COMPRESSED = new WidthType(-5, WIDTH_TYPES);
		public final static WidthType EXTRA_COMPRESSED = new WidthType(-4, WIDTH_TYPES);
		public final static WidthType COMPRESSED       = new WidthType(-3, WIDTH_TYPES);
		/**
		 * Alias of COMPRESSED, so both names stand for raw value -3.
		 */
		public final static WidthType EXTRA_CONDENSED  = COMPRESSED;
		public final static WidthType CONDENSED        = new WidthType(-2, WIDTH_TYPES);
		public final static WidthType NORMAL           = new WidthType( 0, WIDTH_TYPES);
		public final static WidthType EXPANDED         = new WidthType( 2, WIDTH_TYPES);
		public final static WidthType EXTRA_EXPANDED   = new WidthType( 3, WIDTH_TYPES);

		public static WidthType translate(int value) {
			WidthType translated = (WidthType)translate(value, WIDTH_TYPES);
			return null != translated ? translated : new WidthType(value);
		}
		
		public WidthType(int value) {
			this(value, null);
		}
		
		private WidthType(int value, HashMap regMap) {
			super(value, regMap);
		}
	}
	
	//================================================================================================
	
	public static class StrokeWeight extends LoadableObject.SymbolicValueBase {
		// map for stroke weight values (used for translation from raw values)
		private static HashMap STROKE_WEIGHTS = new HashMap(10);

		/**
		 * Signed scale from -7 to 7, read as a signed byte; isBold treats raw values of 3 (BOLD)
		 * and above as bold.
		 */
		public final static StrokeWeight ULTRA_THIN  = new StrokeWeight(-7, STROKE_WEIGHTS);
		public final static StrokeWeight EXTRA_THIN  = new StrokeWeight(-6, STROKE_WEIGHTS);
		public final static StrokeWeight THIN        = new StrokeWeight(-5, STROKE_WEIGHTS);
		public final static StrokeWeight EXTRA_LIGHT = new StrokeWeight(-4, STROKE_WEIGHTS);
		public final static StrokeWeight LIGHT       = new StrokeWeight(-3, STROKE_WEIGHTS);
		public final static StrokeWeight DEMI_LIGHT  = new StrokeWeight(-2, STROKE_WEIGHTS);
		public final static StrokeWeight SEMI_LIGHT  = new StrokeWeight(-1, STROKE_WEIGHTS);
		public final static StrokeWeight MEDIUM      = new StrokeWeight( 0, STROKE_WEIGHTS);
		/**
		 * BOOK and TEXT are the same object as MEDIUM, raw value 0.
		 */
		public final static StrokeWeight BOOK        = MEDIUM;
		public final static StrokeWeight TEXT        = MEDIUM;
		public final static StrokeWeight SEMI_BOLD   = new StrokeWeight( 1, STROKE_WEIGHTS);
		public final static StrokeWeight DEMI_BOLD   = new StrokeWeight( 2, STROKE_WEIGHTS);
		public final static StrokeWeight BOLD        = new StrokeWeight( 3, STROKE_WEIGHTS);
		public final static StrokeWeight EXTRA_BOLD  = new StrokeWeight( 4, STROKE_WEIGHTS);
		public final static StrokeWeight BLACK       = new StrokeWeight( 5, STROKE_WEIGHTS);
		public final static StrokeWeight EXTRA_BLACK = new StrokeWeight( 6, STROKE_WEIGHTS);
		public final static StrokeWeight ULTRA_BLACK = new StrokeWeight( 7, STROKE_WEIGHTS);

		public static StrokeWeight translate(int value) {
			StrokeWeight translated = (StrokeWeight)translate(value, STROKE_WEIGHTS);
			return null != translated ? translated : new StrokeWeight(value);
		}
		
		public StrokeWeight(int value) {
			this(value, null);
		}
		
		private StrokeWeight(int value, HashMap regMap) {
			super(value, regMap);
		}
	}
	
	//================================================================================================
	
	public static abstract class SerifStyle {
		/**
		 * Plain int constants for setSerifStyle, which stores them unchecked in the serif style
		 * byte.
		 */
		public final static int SANS_SERIF = 0x40;
		public final static int SERIF      = 0x80;
	}
	
	//================================================================================================
	
	public static class Quality extends LoadableObject.SymbolicValueBase {
		// map for Quality values (used for translation from raw values)
		private static HashMap QUALITIES = new HashMap(10);

		/**
		 * Read unsigned by loadHeader; values other than 0-2 still translate, to objects that
		 * match none of these constants.
		 */
		public final static Quality DRAFT       = new Quality(0, QUALITIES);
		public final static Quality NEAR_LETTER = new Quality(1, QUALITIES);
		public final static Quality LETTER      = new Quality(2, QUALITIES);

		public static Quality translate(int value) {
			Quality translated = (Quality)translate(value, QUALITIES);
			return null != translated ? translated : new Quality(value);
		}
		
		public Quality(int value) {
			this(value, null);
		}
		
		private Quality(int value, HashMap regMap) {
			super(value, regMap);
		}
	}
	
	//================================================================================================
	
	public static class Placement extends LoadableObject.SymbolicValueBase {
		// map for placement values (used for translation from raw values)
		private static HashMap PLACEMENTS = new HashMap(10);

		/**
		 * Signed raw values; loadHeader reads this byte with readByte, so 0xFF becomes -1 and maps
		 * to INFERIOR.
		 */
		public final static Placement SUPERIOR = new Placement(1, PLACEMENTS);
		public final static Placement NORMAL   = new Placement(0, PLACEMENTS);
		public final static Placement INFERIOR = new Placement(-1, PLACEMENTS);

		public static Placement translate(int value) {
			Placement translated = (Placement)translate(value, PLACEMENTS);
			return null != translated ? translated : new Placement(value);
		}
		
		public Placement(int value) {
			this(value, null);
		}
		
		private Placement(int value, HashMap regMap) {
			super(value, regMap);
		}
	}
	
	//================================================================================================
	
	public static class PCLCharacter {
		/**
		 * Character code as read from or written by PCLCharacterCode; loadCharacters uses it to
		 * choose the array slot.
		 */
		private int mCharCode;
		private PCLCharacterDefinition mCharData = null;

		public int getCharCode() {
			return this.mCharCode;
		}

		public PCLCharacter setCharCode(int c) {
			this.mCharCode = c;
			return this;
		}

		public PCLCharacterDefinition getCharData() {
			return this.mCharData;
		}

		public PCLCharacter setCharData(PCLCharacterDefinition charData) {
			this.mCharData = charData;
			return this;
		}

		protected PCLCharacter load(InputStream in, PCLCharacterDefinition charDefFormat) throws IOException {
			// Order matters: the character code command comes first in the stream, then the
			// definition. charDefFormat is the object supplied by the font implementation, and its
			// load result is cast and kept as the character data.
			this.mCharCode = ((PCLCharacterCode)(new PCLCharacterCode()).load(in)).getCharacterCode();
			this.mCharData = (PCLCharacterDefinition)charDefFormat.load(in);
			return this;
		}

		public void save(OutputStream out) throws IOException {
			(new PCLCharacterCode(this.mCharCode)).save(out);
			// Writes the code command and then the definition, the same order load reads;
			// mCharData must already be set, or this call fails with a NullPointerException.
			this.mCharData.save(out);
		}
	}

	//================================================================================================
	
	/**
	 * Default constructor.
	 */
	public PCLSoftFont() {
		// Each constructor sets all structure bits to STRUCTURE_UNKNOWN after the superclass is
		// initialised.
		setStructure(STRUCTURE_UNKNOWN);
	}
	
	/**
	 * Constructor with pre-defined object to use for command loading from a stream.
	 * @param preDefinedCommand object to use for command loading from a stream
	 */
	public PCLSoftFont(PCLCommand preDefinedCommand) {
		super(preDefinedCommand);
		setStructure(STRUCTURE_UNKNOWN);
	}
	
	/**
	 * Copy constructor
	 * @param other the object to copy
	 */
	public PCLSoftFont(PCLSoftFont other) {
		// Only the superclass receives other; this constructor itself copies none of the
		// descriptor fields declared here.
		super(other);
		setStructure(STRUCTURE_UNKNOWN);
	}
	
	//================================================================================================

	public char getGroup() {
		// Together with getCommand, identifies the command as group 's', command 'W'.
		return 's';
	}
	
	//================================================================================================

	public char getCommand() {
		return 'W';
	}
	
	//================================================================================================

	public int getMinimalPCLVersion() {
		return 3;
	}
	
	//================================================================================================

	public int getHeaderBytes() {
		// The command value, which updateValue sets to getDescriptorSize() + getExtraHeaderSize();
		// for this base class that is 64 + 0 = 64.
		return getValueInt();
	}

	//================================================================================================

	protected void updateValue() {
		// calculate font data size and set as value
		setValue(getDescriptorSize() + getExtraHeaderSize());
	}
	
	//================================================================================================

	public boolean isScalable() {
		// Decides how mCapHeight is stored: scalable fonts keep it as is, while this non-scalable
		// base keeps it as a ratio to height scaled by 65535.
		return false;
	}

	//================================================================================================

	public int getDescriptorSize() {
		// Matches the bytes completeSave writes before the hooks: 2 for size, 1 for format and 61
		// for fields, 64 in total. loadHeader subtracts the same 64 from the loaded descriptor
		// size.
		return 0x40;
	}

	//================================================================================================

	protected int getExtraHeaderSize() {
		// Subclasses that write extra header data override this so that updateValue counts those
		// bytes in the command value.
		return 0;
	}

	//================================================================================================

	public FontType getFontType() {
		return mFontType;
	}

	//================================================================================================

	public boolean isItalic() {
		// Italic is bit 0 of the style LSB; setStructure changes only bits 5-7 of that byte, so it
		// leaves this bit alone.
		return (0 != (mStyleLSB & 0x01));
	}

	//================================================================================================

	public PCLSoftFont setItalic(boolean italic) {
		if (italic) {
			mStyleLSB |= 0x01;
		}
		else {
			mStyleLSB &= ~0x01;
		}
		return this;
	}

	//================================================================================================

	public PCLSoftFont setItalic() {
		return (setItalic(true));
	}

	//================================================================================================

	public PCLSoftFont setStructure(int structure) {
		// Example with structure 0x1f: style LSB becomes (lsb & ~0xE0) | 0xE0 and style MSB
		// becomes (msb & ~0x03) | 3; the other bits of both bytes are kept.
		mStyleLSB = (mStyleLSB & ~0xE0) | ((structure & 0x07) << 5);
		mStyleMSB = (mStyleMSB & ~0x03) | ((structure >> 3) & 0x03);
		return this;
	}

	//================================================================================================

	public int getBaselinePosition() {
		return mBaselinePosition;
	}

	//================================================================================================

	public PCLSoftFont setBaselinePosition(int baseline) {
		mBaselinePosition = baseline;		
		return this;
	}

	//================================================================================================

	public int getCellWidth() {
		return mCellWidth;
	}

	//================================================================================================

	public PCLSoftFont setCellWidth(int cellWidth) {
		mCellWidth = cellWidth;
		return this;
	}

	//================================================================================================

	public int getCellHeight() {
		return mCellHeight;
	}

	//================================================================================================

	public PCLSoftFont setCellHeight(int cellHeight) {
		mCellHeight = cellHeight;
		return this;
	}

	//================================================================================================

	public Orientation getOrientation() {
		return mOrientation;
	}

	//================================================================================================

	public PCLSoftFont setOrientation(Orientation orientation) {
		mOrientation = orientation;
		return this;
	}

	//================================================================================================

	public boolean isProportional() {
		return mProportional;
	}

	//================================================================================================

	public PCLSoftFont setProportional(boolean proportional) {
		mProportional = proportional;
		// Keeps the raw spacing byte in step, because completeSave writes mSpacing and not the
		// boolean.
		mSpacing = proportional ? 1 : 0;
		return this;
	}

	//================================================================================================

	public PCLSoftFont setProportional() {
		return setProportional(true);
	}

	//================================================================================================

	public final PCLCodepage getCodepage() {
		return mCodepage;
	}

	//================================================================================================

	public final PCLSoftFont setCodepage(PCLCodepage codepage) {
		mCodepage  = codepage;
		// codepage must not be null, because the symbol set id is read from it at once.
		// getCharacter depends on this codepage, or on the one loadHeader finds.
		mSymbolSet = mCodepage.getPclSymbolSet().getIntId();
		return this;
	}

	//================================================================================================

	public double getPitch() {
		// Example: mPitch 10 and mPitchExtended 128 give 10 + 128/256 = 10.5.
		return (double)mPitch + ((double)mPitchExtended / 256.0d);
	}

	//================================================================================================

	public PCLSoftFont setPitch(double pitch) {
		// Drops the fraction: 10.5 is stored as mPitch 10 with mPitchExtended 0, so getPitch then
		// returns 10.0. setHeight does the same for height.
		mPitch         = (int)pitch;
		mPitchExtended = 0;
		return this;
	}

	//================================================================================================

	public double getHeight() {
		return (double)mHeight + ((double)mHeightExtended / 256.0d);
	}

	//================================================================================================

	public PCLSoftFont setHeight(double height) {
		mHeight         = (int)height;
		mHeightExtended = 0;
		return this;
	}

	//================================================================================================

	public int getXHeight() {
		return mXHeight;
	}

	//================================================================================================

	public PCLSoftFont setXHeight(int xHeight) {
		mXHeight = xHeight;
		return this;
	}

	//================================================================================================

	public WidthType getWidthType() {
		return mWidthType;
	}

	//================================================================================================

	public PCLSoftFont setWidthType(WidthType widthType) {
		mWidthType = widthType;
		return this;
	}

	//================================================================================================

	public StrokeWeight getStrokeWeight() {
		return mStrokeWeight;
	}
	
	//================================================================================================

	public PCLSoftFont setStrokeWeight(StrokeWeight strokeWeight) {
		mStrokeWeight = strokeWeight;
		return this;
	}

	//================================================================================================

	public boolean isBold() {
		// Example: DEMI_BOLD (2) gives false, while BOLD (3) and heavier give true; an
		// untranslated raw value is compared the same way.
		return (getStrokeWeight().getRawValue() >= StrokeWeight.BOLD.getRawValue());
	}

	//================================================================================================

	public PCLSoftFont setTypeface(int typeface) {
		// Example: 0x1234 gives LSB 0x34 and MSB 0x12; bits above 16 are dropped.
		mTypefaceLSB = typeface & 0xff;
		mTypefaceMSB = (typeface >> 8) & 0xff;
		return this;
	}

	//================================================================================================

	public int getSerifStyle() {
		return mSerifStyle;
	}

	//================================================================================================

	public PCLSoftFont setSerifStyle(int style) {
		mSerifStyle = style;
		return this;
	}

	//================================================================================================

	public Quality getQuality() {
		return mQuality;
	}

	//================================================================================================

	public PCLSoftFont setQuality(Quality quality) {
		mQuality = quality;
		return this;
	}

	//================================================================================================

	public Placement getPlacement() {
		return mPlacement;
	}

	//================================================================================================

	public PCLSoftFont setPlacement(Placement placement) {
		mPlacement = placement;
		return this;
	}

	//================================================================================================

	public Integer getUnderlinePosition() {
		// Returns null whenever the thickness is 0 or less, even if a position is set. Otherwise
		// it converts dots to millipoints with integer division before rounding: position 5 at 300
		// dpi gives 5 * 72000 / 300 = 1200, and -5 gives -1200.
		return mUnderlineThickness <= 0 ? null : Integer.valueOf(Math.round(mUnderlinePosition * 72000 / mResolutionY));
	}

	//================================================================================================

	/*
	 * (non-Javadoc)
	 * @see org.apache.fop.fonts.FontUnderlineMetrics#getUnderlinePosition(int)
	 */
	public Integer getUnderlinePosition(int fontSize) {
		// fontSize is ignored; the value comes only from the header and mResolutionY.
		return getUnderlinePosition();
	}

	//================================================================================================

	public PCLSoftFont setUnderlinePosition(float position) {
		// Rounds to the nearest dot, so 2.5f becomes 3; completeSave keeps only the low byte.
		mUnderlinePosition = Math.round(position);
		return this;
	}

	//================================================================================================

	public Integer getUnderlineThickness() {
		// Same conversion as the position: thickness 3 at 300 dpi gives 3 * 72000 / 300 = 720
		// millipoints, and thickness 0 gives null.
		return mUnderlineThickness <= 0 ? null : Integer.valueOf(Math.round(mUnderlineThickness * 72000 / mResolutionY));
	}

	//================================================================================================

	/*
	 * (non-Javadoc)
	 * @see org.apache.fop.fonts.FontUnderlineMetrics#getUnderlineThickness(int)
	 */
	public Integer getUnderlineThickness(int fontSize) {
		return getUnderlineThickness();
	}

	//================================================================================================

	public PCLSoftFont setUnderlineThickness(float thickness) {
		// Rounds to whole dots; loadHeader reads this byte unsigned, 0-255.
		mUnderlineThickness = Math.round(thickness);
		return this;
	}

	//================================================================================================

	public int getTextHeight() {
		return mTextHeight;
	}
	//================================================================================================

	public PCLSoftFont setTextHeight(int height) {
		mTextHeight = height;
		return this;
	}
	//================================================================================================

	public int getTextWidth() {
		return mTextWidth;
	}

	//================================================================================================

	public PCLSoftFont setTextWidth(int width) {
		mTextWidth = width;
		return this;
	}

	//================================================================================================

	public int getFirstCode() {
		return mFirstCode;
	}

	//================================================================================================

	public PCLSoftFont setFirstCode(int firstCode) {
		mFirstCode = firstCode;
		return this;
	}

	//================================================================================================

	public int getLastCode() {
		return mLastCode;
	}

	//================================================================================================

	public PCLSoftFont setLastCode(int lastCode) {
		mLastCode = lastCode;
		return this;
	}

	//================================================================================================

	public int getResolutionX() {
		return mResolutionX;
	}

 	//================================================================================================

	public int getResolutionY() {
		return mResolutionY;
	}

	//================================================================================================

	public int getCapHeight() {
		// The stored value is returned as is only for scalable fonts; otherwise it is a ratio that
		// the branch below turns back into an absolute height.
		if (isScalable()) {
			return(mCapHeight);
		}
		else {
			double iCapHeight = mCapHeight;
			// let's assume default cap height otherwise
			if (0.0 == iCapHeight) {
				// A zero ratio is replaced by this fixed fallback ratio before scaling.
				iCapHeight = 46444.6545d;
			}
			// Rounds half up. Example: ratio 32768 and height 12.0 give 32768 * 12 / 65535 + 0.5 ≈
			// 6.5, which truncates to 6.
			return((int)(iCapHeight * getHeight() / 65535.0d + 0.5d));
		}
	}
	
	//================================================================================================

	public int getFormat() {
		// mHeaderFormat is never assigned in this class, so it stays 0 unless a subclass sets it;
		// completeSave writes it as the format byte.
		return mHeaderFormat;
	}
	
	//================================================================================================

	public PCLSoftFont setCapHeight(int capHeight) {
		if (isScalable()) {
			mCapHeight = capHeight;
		}
		else {
			// Uses the current height, so set the height before calling this. Example: cap height
			// 6 with height 12.0 gives 6 * 65535 / 12 + 0.5 = 32768, which getCapHeight turns back
			// into 6.
			mCapHeight = (int)((double)capHeight * 65535.0d / getHeight() + 0.5d); 
		}
		return this;
	}

	//================================================================================================

	public PCLSoftFont setFontNumber(int pclFontNumber) {
		mFontNumber = pclFontNumber;
		return this;
	}
	
	//================================================================================================

	public PCLSoftFont setFontName(String fontName) {
        // The name is encoded as CP1252 bytes before it is copied into the fixed 16-byte field.
        byte[] nameBytes = PCLSoftFontDataUtil.convertStringToBytesCP1252(fontName);
        // Clears old name bytes so a shorter new name is zero-padded: a 3-byte name leaves 13 zero
        // bytes after it.
        Arrays.fill(mFontName, (byte)0);
        // Copies at most 16 bytes; a 20-byte name keeps only its first 16.
        System.arraycopy(nameBytes, 0, mFontName, 0, Math.min(mFontName.length, nameBytes.length));
        return this;
	}
	
	//================================================================================================

	public final PCLSoftFont setCopyright(String copyright) {
		doSetCopyright(copyright);
		return this;
	}
	
	//================================================================================================

	protected void doSetCopyright(String copyright) {
		// does nothing by default
	}
	
	//================================================================================================

	public final PCLCharacter[] getCharacters() {
		// Returns the internal array itself, so changes the caller makes to it change this font.
		return mCharacters;
	}

	//================================================================================================

	public final PCLCharacter getCharacter(int c) {
		// use codepage to translate requested character at first for character lookup
		PCLCodepage cp = getCodepage();
		// Encodes the single character through the font's codepage, so getCodepage must not be
		// null here.
		String chStr = new String(new char[] { (char)c });
		int code;		
		try {
			byte[] bytes = cp.encodeString(chStr);
			// Uses the first encoded byte as an unsigned code, 0-255; the & 0xff stops bytes above
			// 0x7f from turning negative.
			code = bytes[0] & 0xff;
		} 
		catch (UnsupportedEncodingException e) {
			// When the codepage cannot encode, the Java char value itself is used as the code.
			code = c;    // use unmapped character in worst case
		}
		// get character if present
		int first = getFirstCode();
		int last  = getLastCode();
		// Example: range 32-255 and code 65 return mCharacters[33]. Codes outside the range return
		// null, and an empty slot inside it also returns null.
		return (code >= first && code <= last) ? mCharacters[code - first] : null;
	}

	//================================================================================================

	public final PCLSoftFont setCharacters(PCLCharacter[] characters) {
		// null is rejected; the array is stored without copying, and its length should be
		// getLastCode() - getFirstCode() + 1 so getCharacter's indexing stays in bounds.
		if (null == characters) {
			throw new IllegalArgumentException("characters cannot be null");
		}
		mCharacters = characters;
		return this;
	}

	//================================================================================================

	protected final PCLCommand completeLoad(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// load descriptor size
		int descriptorSize = in.readUnsignedShort();
		// create specific font implementation according to the format detected with the current stream position
		int format = in.readUnsignedByte();
		// Returns a new subclass instance built from this, not this object, so callers must use
		// the returned command. Formats 10, 11 and every unlisted value raise a PCLIOException.
		PCLSoftFont font = null;
		switch (format) {
			case FORMAT_0:
			case FORMAT_20:  
				font = new PCLSoftFontBitmapped(this, format);
				break;
				
			case FORMAT_15:  
				font = new PCLSoftFontTrueType(this);
				break;
				
			default: {
				throw new PCLIOException("Unsupported Soft Font format: '" + format + "'!", in);
			}
		}
		// load font data, characters based
		font.loadHeader(in, descriptorSize);
		// Must follow loadHeader, because it sizes the character array from the code range the
		// header has just set.
		font.loadCharacters(in);
		return font;
	}

	//================================================================================================

	protected final void completeSave(OutputStream outStream) throws IOException {
		// Writes fields in exactly the order loadHeader reads them; write, writeByte and
		// writeShort keep only the low 8 or 16 bits of each int.
		DataOutputStream out = new DataOutputStream(outStream);
		// write descriptor size
		out.writeShort(getDescriptorSize());
		// write format
		out.write(getFormat());
		// write header data
		out.writeByte(mFontType.getRawValue());
		// Fixed part: 2 bytes for descriptor size, 1 for format and 61 for the fields below, 64
		// bytes in all, matching the base getDescriptorSize.
		out.writeByte(mStyleMSB);
		out.writeByte(mReservedAfterStyleMSB);
		out.writeShort(mBaselinePosition);
		out.writeShort(mCellWidth);
		out.writeShort(mCellHeight);
		out.writeByte(mOrientation.getRawValue());
		out.writeByte(mSpacing);
		out.writeShort(mSymbolSet);
		out.writeShort(mPitch);
		out.writeShort(mHeight);
		out.writeShort(mXHeight);
		out.writeByte(mWidthType.getRawValue());
		out.writeByte(mStyleLSB);
		out.writeByte(mStrokeWeight.getRawValue());
		out.writeByte(mTypefaceLSB);
		out.writeByte(mTypefaceMSB);
		out.writeByte(mSerifStyle);
		out.writeByte(mQuality.getRawValue());
		out.writeByte(mPlacement.getRawValue());
		out.writeByte(mUnderlinePosition);
		out.writeByte(mUnderlineThickness);
		out.writeShort(mTextHeight);
		out.writeShort(mTextWidth);
		out.writeShort(mFirstCode);
		out.writeShort(mLastCode);
		out.writeByte(mPitchExtended);
		out.writeByte(mHeightExtended);
		out.writeShort(mCapHeight);
		out.writeInt(mFontNumber);
		out.write(mFontName);
		// descriptor additional header data
		saveDescriptorExtraData(out);
		// additional header data (for special font formats after descriptor header data, e.g. TrueType)
		finishHeaderSave(out);
		// write characters
		for (int i = 0; i < mCharacters.length; i++) {
			// Characters go out in array order, which is ascending code order; null slots are
			// skipped, so gaps in the range produce no data.
			PCLCharacter ch = mCharacters[i];
			if (null != ch) {
				ch.save(out);
			}
		}
	}

	//================================================================================================

	private final void loadCharacters(InputStream in) throws IOException {
		// (re-)create characters array
		mCharacters = new PCLCharacter[mLastCode - mFirstCode + 1];
		// Example: range 32-127 gives 96 slots. The loop reads at most that many characters, and
		// an early end of stream leaves the remaining slots null.
		Arrays.fill(mCharacters, null);
		// load characters
		PCLSoftFontImplementation impl = (PCLSoftFontImplementation)this;
		try {
			for (int i = 0; i < mCharacters.length; i++) {
				PCLCharacter character = new PCLCharacter();
				character.load(in, impl.newCharacterDefinition());
				int charCode = character.getCharCode();
				if (charCode < mFirstCode || charCode > mLastCode) {
					// A code outside the header range aborts the load with an IOException. A
					// repeated code inside the range replaces the earlier character in its slot.
					throw new IOException("Invalid Soft Font character code: '" + charCode + "'!");
				}
				// put character to array according to its code
				mCharacters[charCode - mFirstCode] = character;
			}
		}
		catch (EOFException e) {
			// do nothing, we reach the end of stream
		}
	}
	
	//================================================================================================

	private final void loadHeader(DataInputStream in, int descriptorSize) throws IOException {
		// header has fixed 64 bytes plus additional descriptor bytes and maybe format-specific extensions
		// read the fixed header part at first
		mFontType = FontType.translate(in.readUnsignedByte());
		// Signed fields (spacing, width type, stroke weight, placement, underline position) are
		// read with readByte and the others unsigned, matching the ranges of their symbolic
		// classes.
		mStyleMSB = in.readUnsignedByte();
		mReservedAfterStyleMSB = in.readUnsignedByte();
		mBaselinePosition = in.readUnsignedShort();
		mCellWidth = in.readUnsignedShort();
		mCellHeight = in.readUnsignedShort();
		mOrientation = Orientation.translate(in.readUnsignedByte());
		mSpacing = in.readByte();
		mSymbolSet = in.readUnsignedShort();
		mPitch = in.readUnsignedShort();
		mHeight = in.readUnsignedShort();
		mXHeight = in.readUnsignedShort();
		mWidthType = WidthType.translate(in.readByte());
		mStyleLSB = in.readUnsignedByte();
		mStrokeWeight = StrokeWeight.translate(in.readByte());
		mTypefaceLSB = in.readUnsignedByte();
		mTypefaceMSB = in.readUnsignedByte();
		mSerifStyle = in.readUnsignedByte();
		mQuality = Quality.translate(in.readUnsignedByte());
		mPlacement = Placement.translate(in.readByte());
		mUnderlinePosition = in.readByte();
		mUnderlineThickness = in.readUnsignedByte();
		mTextHeight = in.readUnsignedShort();
		mTextWidth = in.readUnsignedShort();
		mFirstCode = in.readUnsignedShort();
		mLastCode = in.readUnsignedShort();
		mPitchExtended = in.readUnsignedByte();
		mHeightExtended = in.readUnsignedByte();
		mCapHeight = in.readUnsignedShort();
		mFontNumber = in.readInt();
		in.readFully(mFontName);
		// check loaded data
		if (mCellWidth < 1) {
			throw new PCLIOException("Invalid Soft Font cell width: '" + mCellWidth + "'!", in);
		}
		if (mCellHeight < 1) {
			throw new PCLIOException("Invalid Soft Font cell height: '" + mCellHeight + "'!", in);
		}
		// A single-code font, with first code equal to last code, is allowed and gives a one-slot
		// character array.
		if (mLastCode < mFirstCode) {
			throw new PCLIOException("Invalid Soft Font code range: '" + mFirstCode + "-" + mLastCode + "'!", in);
		}
		if (mOrientation.getRawValue() < 0 || mOrientation.getRawValue() > 3) {
			throw new PCLIOException("Invalid Soft Font orientation: '" + mOrientation.getRawValue() + "'!", in);
		}
		// Derives mProportional from the raw byte; any spacing other than 0 or 1 is rejected.
		switch (mSpacing) {
			case 0:
				mProportional = false;
				break;
			case 1: 
				mProportional = true;
				break;
			default: {
				throw new PCLIOException("Invalid Soft Font spacing: '" + mSpacing + "'!", in);
			}
		}
		// translate symbol set id 
		int iSymbolSetValue = mSymbolSet >> 5;
		// Decodes the packed id: 277 gives value 8 and letter index 21, which becomes "8U". An id
		// with no known codepage aborts the load.
		char iSymbolSetID = (char)((mSymbolSet & 0x00001f) + 'A' - 1);
		String strSymbolSet = String.valueOf(iSymbolSetValue) + iSymbolSetID;
		mCodepage = PCLCodepage.findPclSymbolSet(strSymbolSet);
		if (null == mCodepage) {
			throw new PCLIOException("Unknown or unsupported Soft Font symbol set: '" + strSymbolSet + "'!", in);
		}
		// read additional header data depending on header format
		int iHeaderSizeLeft = descriptorSize - 0x40;
		// The hook returns how many bytes it consumed. Example: descriptor size 72 with the base
		// hook returning 0 leaves 8 unread bytes, so the load fails; size 64 leaves 0 and passes.
		iHeaderSizeLeft -= loadDescriptorExtraData(in, iHeaderSizeLeft);
		if (iHeaderSizeLeft > 0) {
			throw new PCLIOException("Invalid descriptor size for Soft Font format (" + getFormat() + "): '" + descriptorSize + "'!", in);
		}
		// Runs after the descriptor is fully read, for format-specific data that follows it.
		finishHeaderLoad(in);
	}
	
	//================================================================================================

	/**
	 * Loads additional descriptor data from data stream.
	 * @param in data stream
	 * @param sizeLeft remaining bytes to read according to header data size info
	 * @return number of loaded bytes
	 * @throws IOException	on I/O failure
	 */
	protected int loadDescriptorExtraData(DataInputStream in, int sizeLeft) throws IOException {
		// Must return the number of bytes it actually read, because loadHeader subtracts this from
		// the remaining descriptor size; saveDescriptorExtraData must write the same layout.
		return 0;
	}
	
	//================================================================================================

	/**
	 * Save additional descriptor data.
	 * @param out data output
	 * @throws IOException on I/O failure
	 */
    protected void saveDescriptorExtraData(DataOutputStream out) throws IOException {
    	// does nothing by default
    }
    
    //================================================================================================

    protected void finishHeaderLoad(DataInputStream in) throws IOException {
    	// does nothing by default
    }    
    
    //================================================================================================

    protected void finishHeaderSave(DataOutputStream out) throws IOException {
    	// does nothing by default
    }    
    
	//================================================================================================
  
	public int getFontId() {
		// 0 until embed has run; afterwards, the index last passed to embed.
		return mFontId;
	}

	//================================================================================================

	public boolean embed(OutputStream out, int idx) throws IOException {
		// embed font data
		(new PCLFontId(idx)).save(out);
		// The font ID command with idx is written first, then this font, so the header and
		// characters are sent under that ID.
		save(out);
		// The ID is stored only after both writes have succeeded; if either write throws, the
		// previous ID is kept.
		mFontId = idx;
		return true;
	}
}
