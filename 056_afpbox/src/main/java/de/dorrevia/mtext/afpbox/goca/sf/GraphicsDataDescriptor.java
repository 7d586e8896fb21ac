/*
 * Parses a graphics data descriptor structured field, whose segmented data is a run of code,
 * length and data parameters read one at a time through RawGDDParameters. Each parameter is
 * dispatched by its code. A window specification is decoded into GDDWindowSpecification and must
 * be present, or construction fails. Set-current-defaults parameters go through
 * GDDSetCurrentDefaultsParser, whose cursor-based reads fill the shared GDDCurrentDefaults object
 * field by field, as a bit mask selects. The retired drawing order subset is skipped, and any
 * other code fails. Later parameters overwrite values written by earlier ones, so the order of
 * parameters in the data decides the result.
 */
package de.dorrevia.mtext.afpbox.goca.sf;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.goca.GOCACharacterDirection;
import de.dorrevia.mtext.afpbox.goca.GOCALineEnd;
import de.dorrevia.mtext.afpbox.goca.GOCALineJoin;
import de.dorrevia.mtext.afpbox.goca.GOCALineType;
import de.dorrevia.mtext.afpbox.goca.GOCAMixMode;
import de.dorrevia.mtext.afpbox.goca.GOCAPrecision;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.GeometryFormatUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Graphics Data Descriptor.
 */
public final class GraphicsDataDescriptor extends AbstractParsedStructuredField {
    /**
     * Holds the decoded window specification. The no-argument constructor keeps the field
     * initialisers: FLAG_ABSOLUTE flags, a ten-inch unit base, 14400 units for X, Y and image
     * resolution, and a window of all zeros.
     */
    public static final class GDDWindowSpecification {
        public static final int FLAG_IMAGE_RESOLUTION = 0x10;
        public static final int FLAG_NON_SYMMETRIC = 0x08;
        public static final int FLAG_ABSOLUTE = 0x40;
        /**
         * The default flag byte has only the 0x40 bit set.
         */
        public static final int FLAGS_DEFAULT = FLAG_ABSOLUTE;

        public int mFlags = FLAGS_DEFAULT;
        public UnitBase mUnitBase = UnitBase.TEN_INCHES;
        public int mUnitsPerUnitBaseX = 14400;
        public int mUnitsPerUnitBaseY = 14400;
        public int mImageResolutionXY = 14400;

        public int mWindowLeft;
        public int mWindowRight;
        public int mWindowBottom;
        public int mWindowTop;

        public GDDWindowSpecification() {
        }

        /**
         * A wrong code is treated as a caller error (IllegalArgumentException), while a bad length
         * or format byte is a data error (AFPDataException). Layout: flags at byte 0, format at
         * byte 2, unit base code at byte 3, two-byte unit counts at 4, 6 and 8, and two-byte
         * window bounds at 10, 12, 14 and 16 in the order left, right, bottom, top.
         */
        public GDDWindowSpecification(RawGDDParameters raw)
                throws AFPException {
            byte[] data = raw.mData;
            if (raw.mCode != CODE_WINDOW_SPECIFICATION) {
                throw new IllegalArgumentException();
            }
            // Only lengths 18 and 22 pass; in a 22-byte parameter the four bytes from offset 18 on
            // are never read.
            if (data.length != 18 && data.length != 22) {
                throw new AFPDataException(String.format(
                        "Invalid GDD window specification (invalid data length: %s bytes).", data.length));
            }

            // TODO: add checks and documentation
            // TODO: FLAG_IMAGE_RESOLUTION

            mFlags = ByteArrayUtil.getByte(data, 0);
            // offset: 1 RESERVED
            int format = ByteArrayUtil.getByte(data, 2);
            // Only format 0x00 is understood; any other value stops parsing rather than misreading
            // the fields that follow.
            if(format != 0x00) {
                throw new AFPDataException("Unknown geometric parameter format in GDD Window Specification.");
            }
            mUnitBase = UnitBase.fromCode(ByteArrayUtil.getByte(data, 3));
            mUnitsPerUnitBaseX = ByteArrayUtil.getWord(data, 4);
            mUnitsPerUnitBaseY = ByteArrayUtil.getWord(data, 6);
            mImageResolutionXY = ByteArrayUtil.getWord(data, 8);
            mWindowLeft = ByteArrayUtil.getShort(data, 10);
            mWindowRight = ByteArrayUtil.getShort(data, 12);
            mWindowBottom = ByteArrayUtil.getShort(data, 14);
            mWindowTop = ByteArrayUtil.getShort(data, 16);
            // offset: 18 ReservedP
        }

        @Override
        public String toString() {
            // The single unit base is printed with each of the three unit counts, because the
            // parameter carries only one base for all of them.
            return String.format("Window Specification " +
                            "[flags = X'%02x', " +
                            "unitX = 1/%s * %s, " +
                            "unitY = 1/%s * %s, " +
                            "imageResolutionXY = 1/%s * %s, " +
                            "windowLeft = %s, " +
                            "windowRight = %s, " +
                            "windowBottom = %s, " +
                            "windowTop = %s]",
                    mFlags,
                    mUnitsPerUnitBaseX, mUnitBase,
                    mUnitsPerUnitBaseY, mUnitBase,
                    mImageResolutionXY, mUnitBase,
                    mWindowLeft,
                    mWindowRight,
                    mWindowBottom,
                    mWindowTop
            );
        }
    }

    /**
     * Every field starts null, meaning no Set Current Defaults parameter supplied it, and
     * parseSetCurrentDefaults fills only the fields whose mask bits are set. The mix and color
     * fields are written by both the drawing and the process color sets.
     */
    public static final class GDDCurrentDefaults {
        public GOCAMixMode mForegroundMix = null;
        public GOCAMixMode mBackgroundMix = null;
        public AFPGeneralColor mColor = null;
        public GOCALineType mLineType = null;
        public Integer mLineWidth = null;
        public GOCALineEnd mLineEnd = null;
        public GOCALineJoin mLineJoin = null;
        public Integer mNormalLineWidth = null;
        public Point mCharacterAngle = null;
        public Dimension mCharacterCell = null;
        public GOCACharacterDirection mCharacterDirection = null;
        public GOCAPrecision mCharacterPrecision = null;
        public Integer mCharacterSet = null;
        public Point mCharacterShear = null;
        public GOCAPrecision mMarkerPrecision = null;
        public Integer mMarkerSet = null;
        public Integer mMarkerSymbol = null;
        public Integer mPatternSet = null;
        public Integer mPatternSymbol = null;
        public Integer mArcMajorX = null;
        public Integer mArcMinorY = null;
        public Integer mArcMinorX = null;
        public Integer mArcMajorY = null;

        public GDDCurrentDefaults() {
        }

        /**
         * Copies references field by field, so Point and Dimension objects are shared with src
         * rather than duplicated. A field added to the class must be added here and in toString as
         * well.
         */
        public GDDCurrentDefaults(GDDCurrentDefaults src) {
            mForegroundMix = src.mForegroundMix;
            mBackgroundMix = src.mBackgroundMix;
            mColor = src.mColor;
            mLineType = src.mLineType;
            mLineWidth = src.mLineWidth;
            mLineEnd = src.mLineEnd;
            mLineJoin = src.mLineJoin;
            mNormalLineWidth = src.mNormalLineWidth;
            mCharacterAngle = src.mCharacterAngle;
            mCharacterCell = src.mCharacterCell;
            mCharacterDirection = src.mCharacterDirection;
            mCharacterPrecision = src.mCharacterPrecision;
            mCharacterSet = src.mCharacterSet;
            mCharacterShear = src.mCharacterShear;
            mMarkerPrecision = src.mMarkerPrecision;
            mMarkerSet = src.mMarkerSet;
            mMarkerSymbol = src.mMarkerSymbol;
            mPatternSet = src.mPatternSet;
            mPatternSymbol = src.mPatternSymbol;
            mArcMajorX = src.mArcMajorX;
            mArcMinorY = src.mArcMinorY;
            mArcMinorX = src.mArcMinorX;
            mArcMajorY = src.mArcMajorY;
        }

        @Override
        public String toString() {
            // Point and dimension fields go through GeometryFormatUtil, while every other field
            // relies on its own toString, which prints null for unset values.
            return String.format("Current Defaults " +
                            "[foregroundMix = %s, " +
                            "backgroundMix = %s, " +
                            "color = %s, " +
                            "lineType = %s, " +
                            "lineWidth = %s, " +
                            "lineEnd = %s, " +
                            "lineJoin = %s, " +
                            "normalLineWidth = %s, " +
                            "characterAngle = %s, " +
                            "characterCell = %s, " +
                            "characterDirection = %s, " +
                            "characterPrecision = %s, " +
                            "characterSet = %s, " +
                            "characterShear = %s, " +
                            "markerPrecision = %s, " +
                            "markerSet = %s, " +
                            "markerSymbol = %s, " +
                            "patternSet = %s, " +
                            "patternSymbol = %s, " +
                            "arcMajorX = %s, " +
                            "arcMinorY = %s, " +
                            "arcMinorX = %s, " +
                            "arcMajorY = %s]",
                    mForegroundMix,
                    mBackgroundMix,
                    mColor,
                    mLineType,
                    mLineWidth,
                    mLineEnd,
                    mLineJoin,
                    mNormalLineWidth,
                    GeometryFormatUtil.formatPoint(mCharacterAngle),
                    GeometryFormatUtil.formatDimension(mCharacterCell),
                    mCharacterDirection,
                    mCharacterPrecision,
                    mCharacterSet,
                    GeometryFormatUtil.formatPoint(mCharacterShear),
                    mMarkerPrecision,
                    mMarkerSet,
                    mMarkerSymbol,
                    mPatternSet,
                    mPatternSymbol,
                    mArcMajorX,
                    mArcMinorY,
                    mArcMinorX,
                    mArcMajorY
            );
        }
    }

    /**
     * Composition of the GDD Current Defaults as specified by the Set Current Defaults (21) parameters.
     */
    enum GDDCurrentDefaultsSet {
        /**
         * Each constant's code is the value of byte 0 of a Set Current Defaults parameter.
         */
        DRAWING_ATTRIBUTES(0x00),
        LINE_ATTRIBUTES(0x01),
        CHARACTER_ATTRIBUTES(0x02),
        MARKER_ATTRIBUTES(0x03),
        PATTERN_ATTRIBUTES(0x04),
        ARC_PARAMETERS(0x0b),
        PROCESS_COLOR_ATTRIBUTES(0x10),
        NORMAL_LINE_WIDTH_ATTRIBUTE(0x11);

        public final int mCode;

        private GDDCurrentDefaultsSet(int code) {
            mCode = code;
            // Registering each constant as it is constructed is what lets fromCode find it by its
            // code later.
            EnumCodes.register(mCode, this);
        }

        public static GDDCurrentDefaultsSet fromCode(int code)
                throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, GDDCurrentDefaultsSet.class);
        }
    }

    /**
     * Self-defining parameter for a sub-set of GOCA current defaults.
     */
    static class GDDSetCurrentDefaultsParser {
        /**
         * Byte 3 of the data must be one of these two values. With 0x0f the parameter is ignored
         * and nothing after the header is read; with 0x8f the values selected by the mask follow.
         */
        private static final int FLAG_USE_DEFAULTS = 0x0f;
        private static final int FLAG_USE_VALUES = 0x8f;

        private final RawGDDParameters mRawParameters;

        /**
         * Read cursor into mData. It starts past the four header bytes: set code at 0, mask word
         * at 1 and 2, flag at 3. Each read moves it forward by the bytes consumed, so reads must
         * follow the order in which values are laid out.
         */
        private int currentOffset = 4;

        /**
         * Checks the code, a minimum length of four bytes and the flag byte, so later header reads
         * stay in bounds.
         */
        public GDDSetCurrentDefaultsParser(RawGDDParameters raw)
                throws AFPException {
            mRawParameters = raw;
            if (raw.mCode != CODE_SET_CURRENT_DEFAULTS) {
                throw new IllegalArgumentException();
            }
            if (raw.mData.length < 4) {
                throw new AFPDataException("Illegal Set Current Defaults format: Too short.");
            }

            int flag = getFlag();
            if (flag != FLAG_USE_DEFAULTS && flag != FLAG_USE_VALUES) {
                throw newIllegalFormatException();
            }
        }

        public boolean isUseValues() {
            return getFlag() == FLAG_USE_VALUES;
        }

        public GDDCurrentDefaultsSet getSet()
                throws AFPException {
            // The set code is byte 0; a code that no constant registered is left to fromCode to
            // reject.
            return GDDCurrentDefaultsSet.fromCode(mRawParameters.mData[0]);
        }

        private int getFlag() {
            return ByteArrayUtil.getByte(mRawParameters.mData, 3);
        }

        /**
         * The mask is the two-byte value at offsets 1 and 2. Higher bits select values that come
         * earlier in the data.
         */
        public int getMask() {
            return ByteArrayUtil.getWord(mRawParameters.mData, 1);
        }

        /**
         * Fails once the cursor reaches the end. For example, with 5 data bytes and the cursor at
         * 5, the test 5 > 4 throws.
         */
        public int readByte()
                throws AFPDataException {
            if (currentOffset > mRawParameters.mData.length - 1) {
                throw newIllegalFormatException();
            }

            int value = ByteArrayUtil.getByte(mRawParameters.mData, currentOffset);
            currentOffset++;
            return value;
        }

        /**
         * Needs two bytes left. For example, with 6 data bytes the cursor may be at most 4, since
         * 5 > 4 throws.
         */
        public int readWord()
                throws AFPDataException {
            if (currentOffset > mRawParameters.mData.length - 2) {
                throw newIllegalFormatException();
            }

            int value = ByteArrayUtil.getWord(mRawParameters.mData, currentOffset);
            currentOffset += 2;
            return value;
        }

        public int readShort()
                throws AFPDataException {
            if (currentOffset > mRawParameters.mData.length - 2) {
                throw newIllegalFormatException();
            }

            int value = ByteArrayUtil.getShort(mRawParameters.mData, currentOffset);
            currentOffset += 2;
            return value;
        }

        /**
         * Passes every byte from the cursor to the end to AFPProcessColor and leaves the cursor
         * where it was, so this must be the last read of a parameter.
         */
        public AFPProcessColor readProcessColor()
                throws AFPException {
            byte[] tmp = Arrays.copyOfRange(mRawParameters.mData, currentOffset, mRawParameters.mData.length);
            return AFPProcessColor.fromByteArray(tmp);
        }

        private AFPDataException newIllegalFormatException() {
            return new AFPDataException("Illegal Set Current Defaults format.");
        }
    }

    // composition byte code of GDD window specification
    public static final int CODE_WINDOW_SPECIFICATION = 0xf6;
    // composition byte code of GDD Set Current Defaults
    public static final int CODE_SET_CURRENT_DEFAULTS = 0x21;
    // composition byte code of the retired drawing order subset
    public static final int CODE_RETIRED_DRAWING_ORDER_SUBSET = 0xf7;

    // mandatory: not null
    public GDDWindowSpecification mWindowSpecification = null;

    // filled from Set Current Defaults (0x21) parameters, if any
    public GDDCurrentDefaults mCurrentDefaults = new GDDCurrentDefaults();

    /**
     * Reads parameters until readFromStream returns null at a clean end of the stream. If a window
     * specification appears twice, the later one replaces the earlier.
     */
    public GraphicsDataDescriptor(StructuredFieldAccessor sf)
            throws IOException {
        super(13870779, sf);

        InputStream is = sf.getSegmentedDataAsStream();
        for (; ; ) {
            RawGDDParameters raw = RawGDDParameters.readFromStream(is);
            if (null == raw) {
                break;
            }

            switch (raw.mCode) {
                case CODE_WINDOW_SPECIFICATION:
                    mWindowSpecification = new GDDWindowSpecification(raw);
                    break;
                case CODE_SET_CURRENT_DEFAULTS:
                    parseSetCurrentDefaults(raw);
                    break;
                case CODE_RETIRED_DRAWING_ORDER_SUBSET:
                    // ignore DDOS
                    break;
                // Any code other than the three known ones aborts parsing of the whole descriptor.
                default:
                    throw new AFPDataException("Unknown self-defining parameters in Graphics Data Descriptor.");
            }
        }

        // Reached only after the whole stream is consumed, so a window specification placed
        // anywhere among the parameters satisfies this check.
        if (null == mWindowSpecification) {
            throw new AFPDataException("Missing window specification in Graphics Data Descriptor.");
        }
    }

    /**
     * Within each set, values are read from the highest mask bit down, matching their order in the
     * data. A clear bit consumes no bytes, and bits a set does not test are ignored. Example: in
     * the line set, mask 0xA000 (0x8000 and 0x2000) reads a line type byte and then a line end
     * byte, leaving width and join untouched.
     */
    private void parseSetCurrentDefaults(RawGDDParameters raw) throws AFPException, AFPEnumException {
        GraphicsDataDescriptor.GDDSetCurrentDefaultsParser setCurrentDefaults
                = new GraphicsDataDescriptor.GDDSetCurrentDefaultsParser(raw);
        // When the flag is 0x0f, the mask and all values are skipped and the current defaults stay
        // as they were.
        if (!setCurrentDefaults.isUseValues()) { // ignore defaults
            return;
        }

        int mask = setCurrentDefaults.getMask();
        switch (setCurrentDefaults.getSet()) {
            case DRAWING_ATTRIBUTES:
                if ((mask & 0x8000) != 0) {
                    // The color is a two-byte value here, whereas the process color set stores an
                    // AFPProcessColor in the same field.
                    mCurrentDefaults.mColor = new AFPColor(setCurrentDefaults.readWord());
                }
                if ((mask & 0x2000) != 0) {
                    mCurrentDefaults.mForegroundMix = GOCAMixMode.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x1000) != 0) {
                    mCurrentDefaults.mBackgroundMix = GOCAMixMode.fromCode(setCurrentDefaults.readByte());
                }
                break;
            case LINE_ATTRIBUTES:
                if ((mask & 0x8000) != 0) {
                    mCurrentDefaults.mLineType = GOCALineType.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x4000) != 0) {
                    mCurrentDefaults.mLineWidth = setCurrentDefaults.readByte();
                }
                if ((mask & 0x2000) != 0) {
                    mCurrentDefaults.mLineEnd = GOCALineEnd.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x1000) != 0) {
                    mCurrentDefaults.mLineJoin = GOCALineJoin.fromCode(setCurrentDefaults.readByte());
                }
                break;
            case CHARACTER_ATTRIBUTES:
                if ((mask & 0x8000) != 0) {
                    // Java evaluates arguments left to right, so the first short read becomes x
                    // and the second becomes y.
                    mCurrentDefaults.mCharacterAngle =
                            new Point(setCurrentDefaults.readShort(), setCurrentDefaults.readShort());
                }
                if ((mask & 0x4000) != 0) {
                    // Width is read first, then height.
                    mCurrentDefaults.mCharacterCell =
                            new Dimension(setCurrentDefaults.readShort(), setCurrentDefaults.readShort());
                }
                if ((mask & 0x2000) != 0) {
                    mCurrentDefaults.mCharacterDirection =
                            GOCACharacterDirection.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x1000) != 0) {
                    mCurrentDefaults.mCharacterPrecision =
                            GOCAPrecision.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x0800) != 0) {
                    mCurrentDefaults.mCharacterSet = setCurrentDefaults.readByte();
                }
                if ((mask & 0x0400) != 0) {
                    mCurrentDefaults.mCharacterShear =
                            new Point(setCurrentDefaults.readShort(), setCurrentDefaults.readShort());
                }
                break;
            case MARKER_ATTRIBUTES:
                // Only bits 0x1000, 0x0800 and 0x0100 are tested in this set.
                if ((mask & 0x1000) != 0) {
                    mCurrentDefaults.mMarkerPrecision = GOCAPrecision.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x0800) != 0) {
                    mCurrentDefaults.mMarkerSet = setCurrentDefaults.readByte();
                }
                if ((mask & 0x0100) != 0) {
                    mCurrentDefaults.mMarkerSymbol = setCurrentDefaults.readByte();
                }
                break;
            case PATTERN_ATTRIBUTES:
                if ((mask & 0x0800) != 0) {
                    mCurrentDefaults.mPatternSet = setCurrentDefaults.readByte();
                }
                if ((mask & 0x0100) != 0) {
                    mCurrentDefaults.mPatternSymbol = setCurrentDefaults.readByte();
                }
                break;
            case ARC_PARAMETERS:
                if ((mask & 0x8000) != 0) {
                    mCurrentDefaults.mArcMajorX = setCurrentDefaults.readShort();
                }
                if ((mask & 0x4000) != 0) {
                    mCurrentDefaults.mArcMinorY = setCurrentDefaults.readShort();
                }
                if ((mask & 0x2000) != 0) {
                    mCurrentDefaults.mArcMinorX = setCurrentDefaults.readShort();
                }
                if ((mask & 0x1000) != 0) {
                    mCurrentDefaults.mArcMajorY = setCurrentDefaults.readShort();
                }
                break;
            // Writes the same mix and color fields as the drawing set, so whichever of the two
            // parameters comes later in the data wins.
            case PROCESS_COLOR_ATTRIBUTES:
                if ((mask & 0x8000) != 0) {
                    mCurrentDefaults.mForegroundMix = GOCAMixMode.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x4000) != 0) {
                    mCurrentDefaults.mBackgroundMix = GOCAMixMode.fromCode(setCurrentDefaults.readByte());
                }
                if ((mask & 0x2000) != 0) {
                    // Must stay after the two mix reads, because readProcessColor takes every
                    // remaining byte without moving the cursor.
                    mCurrentDefaults.mColor = setCurrentDefaults.readProcessColor();
                }
                break;
            case NORMAL_LINE_WIDTH_ATTRIBUTE:
                if ((mask & 0x8000) != 0) {
                    // The normal line width is two bytes, unlike the one-byte line width of the
                    // line set.
                    mCurrentDefaults.mNormalLineWidth = setCurrentDefaults.readWord();
                }
                break;
            // The cases cover every constant of GDDCurrentDefaultsSet, so this branch is reached
            // only if a constant is added without a matching case.
            default:
                throw new IllegalStateException("Corrupted code.");
        }
    }

    @Override
    public String toString() {
        return "Graphics Data Descriptor " +
                "[windowSpecification = " + mWindowSpecification + ", " +
                "currentDefaults = " + mCurrentDefaults + "]";
    }
}
