package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeCmapTable;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFontObject;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeGdirTable;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeGlyfData;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeGlyfTable;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeHeadTable;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeHheaTable;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeHmtxTable;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeHorizontalMetrics;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeIOException;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeOS2Table;
import de.dorrevia.mtext.fop.fonts.opentype.TTFFileReader;
import de.dorrevia.mtext.fop.fonts.opentype.TTFFileWriter;
import de.dorrevia.mtext.fop.fonts.opentype.TableDirectory;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.PCLIOException;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontMetrics;
import de.dorrevia.mtext.fop.util.ArrayMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.fop.fonts.exceptions.FontRuntimeException;

/**
 * PCL TrueType Soft-Font definition class.
 */
public class PCLSoftFontTrueType extends PCLSoftFont implements PCLSoftFontImplementation
{
    /**
     * The multiplier for the underline thickness based on the OpenType font (relative thickness
     * compared to the _OS/2_ Windows ascent).
     */
    public static final float UNDERLINE_THICKNESS_MULTIPLIER = 0.05F;

    // PCL TrueType Soft-Font header data

    /**
     * The scale factor.
     */
    private int mScaleFactor;

    /**
     * The master underline position.
     */
    private int mMasterUnderlinePosition;

    /**
     * The master underline thickness.
     */
    private int mMasterUnderlineThickness;

    /**
     * The font scaling technology.
     */
    private int mFontScalingTechnology = 1;

    /**
     * The character encoding scheme ("variety").
     */
    private int mVariety;

    /**
     * The segmented data.
     */
    private final ArrayMap<Integer, SegmentedData> mSegmentedData = new ArrayMap<Integer, SegmentedData>();

    /**
     * The reserved byte just before the checksum.
     */
    private int mChecksumReserved;

    /**
     * The extra data of the header.
     */
    private byte[] mExtraData = new byte[0];

    /**
     * The unit converter between font unit and PDF points.
     */
    private PCLSoftFontMetrics.UnitConverter mUnitConverter = null;

    /**
     * The (optional) custom unit converter class.
     */
    private Class mUnitConverterClass;

    /**
     * The baseline position converted to font units.
     */
    private Integer mBaselinePosition = null;

    /**
     * Default constructor.
     */
    public PCLSoftFontTrueType()
    {
        // Both constructors force format 15, so a header copied from another font is marked as
        // TrueType.
        mHeaderFormat = 15;
    }

    /**
     * Constructor from other header.
     *
     * @param   other   The other (base) header to use to initialize this object.
     */
    protected PCLSoftFontTrueType(
        PCLSoftFont other
    )
    {
        super(other);

        // Set after super(other) so the format copied from the other header is overwritten.
        mHeaderFormat = 15;
    }

    /**
     * Gets the scale factor - the number of master units per design units of the font.
     *
     * @return  the scale factor
     */
    public int getScaleFactor()
    {
        return mScaleFactor;
    }

    /**
     * Sets the scale factor - the number of master units per design units of the font.
     *
     * @param scaleFactor   the scale factor
     * @return  this instance (to allow chained calls)
     */
    PCLSoftFontTrueType setScaleFactor(
        int scaleFactor
    )
    {
        mScaleFactor = scaleFactor;
        return this;
    }

    /**
     * Gets the underline position in master units based on the scale factor.
     *
     * @return  the underline position
     */
    int getMasterUnderlinePosition()
    {
        return mMasterUnderlinePosition;
    }

    /**
     * Sets the underline position in master units based on the scale factor.
     *
     * @param masterUnderlinePosition   the underline position
     * @return  this instance (to allow chained calls)
     */
    PCLSoftFontTrueType setMasterUnderlinePosition(
        int masterUnderlinePosition
    )
    {
        mMasterUnderlinePosition = masterUnderlinePosition;
        return this;
    }

    /**
     * Gets the underline thickness in master units based on the scale factor.
     *
     * @return  the underline thickness
     */
    public int getMasterUnderlineThickness()
    {
        return mMasterUnderlineThickness;
    }

    /**
     * Sets the underline thickness in master units based on the scale factor.
     *
     * @param masterUnderlineThickness   the underline thickness
     * @return  this instance (to allow chained calls)
     */
    PCLSoftFontTrueType setMasterUnderlineThickness(
        int masterUnderlineThickness
    )
    {
        mMasterUnderlineThickness = masterUnderlineThickness;
        return this;
    }

    /**
     * Gets the underline position of the soft-font for a font size of 1000 design units before scaling (if defined).
     *
     * @return  the underline position (in typographic points, or "font design units")
     */
    @Override
    public Integer getUnderlinePosition()
    {
        // A thickness of 0 or less means no underline data, for position as well as thickness.
        // Integer division truncates toward zero: position -410 with scale factor 2048 gives -410
        // * 1000 / 2048 = -200.
        return (mMasterUnderlineThickness <= 0 ? null :
            Integer.valueOf(mMasterUnderlinePosition * 1000 / mScaleFactor));
    }

    /**
     * Gets the underline position of the soft-font for the given font size in points (if defined).
     *
     * @param   size    The font size in PDF points.
     * @return  the underline position (in typographic points, or "font design units")
     */
    @Override
    public Integer getUnderlinePosition(
        int     size
    )
    {
        // For small sizes the result can truncate to 0. For example, thickness 93 at size 12 with
        // scale factor 2048 gives 1116 / 2048 = 0.
        return (mMasterUnderlineThickness <= 0 ? null :
            Integer.valueOf(mMasterUnderlinePosition * size / mScaleFactor));
    }

    /**
     * Gets the underline thickness of the soft-font for a font size of 1000 design units before scaling (if defined).
     *
     * @return  the underline thickness (in typographic points, or "font design units")
     */
    @Override
    public Integer getUnderlineThickness()
    {
        return (mMasterUnderlineThickness <= 0 ? null :
            Integer.valueOf(mMasterUnderlineThickness * 1000 / mScaleFactor));
    }

    /**
     * Gets the underline thickness of the soft-font for the given font size in points (if defined).
     *
     * @param   size    The font size in PDF points.
     * @return  the underline thickness (in typographic points, or "font design units")
     */
    @Override
    public Integer getUnderlineThickness(
        int     size
    )
    {
        return (mMasterUnderlineThickness <= 0 ? null :
            Integer.valueOf(mMasterUnderlineThickness * size / mScaleFactor));
    }

    /**
     * @see de.dorrevia.mtext.fop.pcl.command.PCLSoftFont#isScalable()
     */
    @Override
    public boolean isScalable()
    {
        return true;
    }

    /**
     * Creates a new PCL character definition.
     *
     * @return  the character definition instance
     */
    @Override
    public PCLCharacterDefinitionTrueType newCharacterDefinition()
    {
        return new PCLCharacterDefinitionTrueType();
    }

    /**
     * Sets the copyright chunk.
     *
     * @param   sCopyright  The copyright text.
     */
    @Override
    protected void doSetCopyright(String sCopyright)
    {
        mExtraData = PCLSoftFontDataUtil.convertStringToBytesCP1252(sCopyright);
        setValue(null);
    }

    /**
     * Gets the soft-font descriptor size in the stream.
     *
     * @return  the descriptor size
     */
    @Override
    public int getDescriptorSize()
    {
        return super.getDescriptorSize() + 8 + mExtraData.length;
    }

    /**
     * Loads the extra descriptor data.
     *
     * @param   in          The data stream.
     * @param   sizeLeft    The size in bytes left to load
     *                      (until the header size is reached).
     * @return  the size of the descriptor that has been loaded (in bytes)
     * @throws  IOException if an I/O error occurs
     */
    @Override
    protected int loadDescriptorExtraData(
        DataInputStream in,
        int             sizeLeft
    )
        throws IOException
    {
        mScaleFactor = in.readUnsignedShort();
        // The underline position is read signed and the other shorts unsigned, so a negative
        // position survives a load/save round trip.
        mMasterUnderlinePosition = in.readShort();
        mMasterUnderlineThickness = in.readUnsignedShort();

        mFontScalingTechnology = in.readUnsignedByte();
        mVariety = in.readUnsignedByte();

        // sizeLeft must be at least 8. Everything after the 8 fixed bytes, up to the descriptor
        // end, is kept as extra data.
        sizeLeft -= 8;
        mExtraData = new byte[sizeLeft];
        in.readFully(mExtraData);

        return 8 + mExtraData.length;
    }

    /**
     * Saves the extra descriptor data.
     *
     * @param   out     The data stream.
     * @throws  IOException if an I/O error occurs
     */
    @Override
    protected void saveDescriptorExtraData(
        DataOutputStream    out
    )
        throws IOException
    {
        // Scale factor & underline settings.
        out.writeShort(mScaleFactor);
        out.writeShort(mMasterUnderlinePosition);
        out.writeShort(mMasterUnderlineThickness);

        // Font tech & variety.
        out.writeByte(mFontScalingTechnology);
        out.writeByte(mVariety);
    }

    /**
     * Finishes the header load (optional).
     *
     * @param   in          The data stream.
     * @throws  IOException if an I/O error occurs
     */
    @Override
    protected void finishHeaderLoad(
        DataInputStream    in
    )
        throws IOException
    {
        // This is the space left for segments: the header minus the descriptor, minus 2 for the
        // reserved byte and checksum byte that follow the segments.
        int         iSizeLeft = getHeaderBytes() - getDescriptorSize() - 2;
        SegmentedData  data;

        mSegmentedData.clear();
        data = null;
        // A header with no room for segments leaves data null, and the check after the loop then
        // throws. So at least a Null segment is always required.
        while (iSizeLeft > 0)
        {
            data = new SegmentedData().load(in, iSizeLeft);
            mSegmentedData.put(data.getId(), data);
            iSizeLeft -= data.getSize();
            // The Null segment must be the last segment. Any bytes left after it are rejected.
            if (iSizeLeft > 0 && data instanceof NullSegmentedData)
            {
                throw new PCLIOException("Unexpected Null Segment - "
                    + "must be at the end of the Segmented Data sequence"
                    + " of the TrueType PCL Soft-Font header (header data left: "
                    + iSizeLeft + "B)!", in);
            }
        }
        if (!(data instanceof NullSegmentedData))
        {
            throw new PCLIOException("Expected Null Segment - not found"
                + " at the end of the Segmented Data sequence"
                + " of the TrueType PCL Soft-Font header!", in);
        }

        // Read in the same order finishHeaderSave writes: reserved byte, then checksum byte.
        mChecksumReserved = in.readUnsignedByte();
        int expectedChecksum = calculateChecksum();
        int checksum = in.readUnsignedByte();
        if (expectedChecksum != checksum)
        {
            throw new PCLIOException("Invalid checksum - "
                + "the TrueType PCL Soft-Font is corrupted!", in);
        }
    }

    /**
     * Initializes the save process.
     */
    @Override
    protected void initSave()
    {
        SegmentedData  data;

        // The Null segment is added only if absent. Once it exists, addSegmentedData refuses
        // further segments, so it is added here at save time, after all other segments.
        if (!mSegmentedData.containsKey(NullSegmentedData.TAG))
        {
            data = new NullSegmentedData();
            mSegmentedData.put(data.getId(), data);
        }

        // Update the Global TrueType Data checksum if present.
        if (mSegmentedData.containsKey(GlobalTrueTypeDataSegmentedData.TAG))
        {
            ((GlobalTrueTypeDataSegmentedData)mSegmentedData.get(GlobalTrueTypeDataSegmentedData.TAG)).updateChecksum(false);
        }
    }

    /**
     * Performs the header save specific to the concrete implementation.
     *
     * @param   out         The data stream.
     * @throws  IOException if an I/O error occurs
     */
    @Override
    protected void finishHeaderSave(
        DataOutputStream    out
    )
        throws IOException
    {
        // Extra data goes right after the 8 bytes written by saveDescriptorExtraData. This matches
        // loadDescriptorExtraData, which reads everything after those 8 bytes as extra data.
        out.write(mExtraData);

        // Segmented data.
        for (SegmentedData data : mSegmentedData.values())
        {
            data.save(out);
        }

        // The reserved byte is written before the checksum but is not covered by
        // calculateChecksum.
        out.writeByte(mChecksumReserved);

        int checksum = calculateChecksum();

        out.writeByte(checksum);
    }

    /**
     * Calculates the header checksum.
     *
     * @return  the checksum (unsigned byte)
     */
    private int calculateChecksum()
    {
        // Checksum the header data.
        int c = PCLSoftFontDataUtil.checksumBytes(mExtraData);
        c += PCLSoftFontDataUtil.checksumShort(mScaleFactor);
        c += PCLSoftFontDataUtil.checksumShort(mMasterUnderlinePosition);
        c += PCLSoftFontDataUtil.checksumShort(mMasterUnderlineThickness);
        c += PCLSoftFontDataUtil.checksumByte(mFontScalingTechnology);
        c += PCLSoftFontDataUtil.checksumByte(mVariety);

        // Checksum the segmented data.
        for (SegmentedData segmentedData : mSegmentedData.values())
        {
            c += segmentedData.checksum();
        }

        // This is the byte that, added to c, gives a multiple of 256. For c = 0x1234 the low byte
        // is 0x34 and the result is 0xCC, and 0x34 + 0xCC = 0x100. The reserved byte before the
        // checksum is not part of c.
        return -c & 0xff;
    }

    /**
     * Retrieves the extra header size in bytes - must be re-implemented by subclasses.
     *
     * @return  the extra header size in bytes
     */
    @Override
    protected int getExtraHeaderSize()
    {
        // 2 covers the reserved byte and the checksum byte. Each segment adds its 4-byte header
        // plus its data.
        int iExtraSize = 2;

        for (SegmentedData data : mSegmentedData.values())
        {
            iExtraSize += data.getSize();
        }
        return iExtraSize;
    }

    /**
     * Adds a segmented data chunk.
     *
     * @param   data    The segmented data chunk to add.
     * @return  This instance (to allow chained adds).
     * @throws  PCLIOException if there is a null segment already present or we are
     *          trying to add another global TrueType data segment when one is
     *          already present.
     * @throws  IOException if another I/O error occurs
     */
    public PCLSoftFontTrueType addSegmentedData(
        SegmentedData   data
    )
        throws IOException
    {
        // Segments can only be added before the Null segment exists, and only one Global TrueType
        // Data segment is allowed.
        if (mSegmentedData.containsKey(NullSegmentedData.TAG))
        {
            throw new PCLIOException("Cannot append segmented data - "
                + "the null segment is already present!");
        }
        if (data instanceof GlobalTrueTypeDataSegmentedData
            && mSegmentedData.containsKey(GlobalTrueTypeDataSegmentedData.TAG))
        {
            throw new PCLIOException("Cannot appent another Global True Type segmented data"
                + " - the segment already present!");
        }

        mSegmentedData.put(data.getId(), data);
        setValue(null);
        return this;
    }

    /**
     * Searches a particular segmented data.
     *
     * @param   tag     The identification of the segmented data.
     * @return  the corresponding segmented data (if present)
     */
    private SegmentedData getSegmentedData(
        int     tag
    )
    {
        return mSegmentedData.get(tag);
    }

    /**
     * Retrieves the TTF directory.
     *
     * @return  the TTF directory
     */
    public TableDirectory getTableDirectory()
    {
        GlobalTrueTypeDataSegmentedData    data;

        data = (GlobalTrueTypeDataSegmentedData)
            getSegmentedData(GlobalTrueTypeDataSegmentedData.TAG);
        // Requires a Global TrueType Data segment. Without one, data is null and this throws
        // NullPointerException.
        return data.getGlobalTrueTypeData();
    }

    /**
     * Gets the (created) unit converter between font unit and PDF points.
     *
     * @return  the unit converter
     */
    @Override
    public PCLSoftFontMetrics.UnitConverter getUnitConverter()
    {
        // Created once and cached. A unit converter class set after the first call has no effect.
        if (null == mUnitConverter)
        {
            TableDirectory  tableDir = getTableDirectory();
            if (mUnitConverterClass == null)
            {
                mUnitConverter = new TTF2PDFUnitConverter(tableDir);
            }
            else
            {
                Constructor     argsConstructor;
                Class[]         argsClass = {TableDirectory.class};
                Object[]        args = {tableDir};

                try
                {
                    argsConstructor = mUnitConverterClass.getConstructor(argsClass);
                    // The custom class needs a public constructor taking a TableDirectory and must
                    // be a PCLScalableFontUnitConverter. Otherwise the cast throws an unwrapped
                    // ClassCastException.
                    mUnitConverter = (PCLScalableFontUnitConverter)
                        argsConstructor.newInstance(args);
                }
                catch (SecurityException e)
                {
                    throw new FontRuntimeException("Unable to create an unit converter: "
                        + mUnitConverterClass.getSimpleName(), e);
                }
                catch (NoSuchMethodException e)
                {
                    throw new FontRuntimeException("Unable to create an unit converter: "
                        + mUnitConverterClass.getSimpleName(), e);
                }
                catch (IllegalArgumentException e)
                {
                    throw new FontRuntimeException("Unable to create an unit converter: "
                        + mUnitConverterClass.getSimpleName(), e);
                }
                catch (InstantiationException e)
                {
                    throw new FontRuntimeException("Unable to create an unit converter: "
                        + mUnitConverterClass.getSimpleName(), e);
                }
                catch (IllegalAccessException e)
                {
                    throw new FontRuntimeException("Unable to create an unit converter: "
                        + mUnitConverterClass.getSimpleName(), e);
                }
                catch (InvocationTargetException e)
                {
                    throw new FontRuntimeException("Unable to create an unit converter: "
                        + mUnitConverterClass.getSimpleName(), e);
                }
            }
        }

        return mUnitConverter;
    }

    /**
     * Gets the baseline position (in font units).
     *
     * @return  the baseline position
     */
    @Override
    public int getBaselinePosition()
    {
        if (null == mBaselinePosition)
        {
            // Computed once, on first call. Later changes to the cell height or underline position
            // are not reflected.
            mBaselinePosition = (int)((getCellHeight() - mMasterUnderlinePosition) * 0.7);
        }

        return mBaselinePosition;
    }

    /**
     * Gets the width of the specified character.
     *
     * @param   charCode    The character's unicode.
     * @return  the width of the character in font units (-1 if no such character is defined)
     */
    @Override
    public int getWidth(int charCode)
    {
        PCLSoftFont.PCLCharacter pclChar;
        pclChar = getCharacter(charCode);
        if (pclChar == null)
        {
            return -1;
        }

        PCLCharacterDefinitionTrueType  pclCharData;
        pclCharData = (PCLCharacterDefinitionTrueType)pclChar.getCharData();
        int idx = pclCharData.getGlyfId();
        OpenTypeHmtxTable    hmtx;

        // The glyph id is the remapped id from convert, so it indexes the hmtx table of the Global
        // TrueType data, not the source font's.
        hmtx = (OpenTypeHmtxTable)getTableDirectory().getMandatoryTable("hmtx");
        return hmtx.get(idx).getAdvanceWidth();
    }

    /**
     * Converts a TrueType font to a PCL TrueType Soft-Font in the ISO 8859-1 codepage.
     *
     * @param   ttf         The input stream to read the TTF file from.
     *                      The stream is not closed automatically.
     * @return  the PCL TrueType Soft-Font resulting from the TTF file
     * @throws  IOException if any I/O error occurs
     * @see de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont
     */
    public static PCLSoftFontTrueType convert(
        InputStream     ttf
    )
        throws IOException
    {
        return convert(ttf, PCLCodepage.ISO8859_1);
    }

    /**
     * Converts a TrueType font to a PCL TrueType Soft-Font.
     *
     * @param   ttf         The input stream to read the TTF file from.
     *                      The stream is not closed automatically.
     * @param   codepage    The PCL codepage.
     * @return  the PCL TrueType Soft-Font resulting from the TTF file
     * @throws  IOException if any I/O error occurs
     * @see de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont
     */
    public static PCLSoftFontTrueType convert(
        InputStream     ttf,
        PCLCodepage     codepage
    )
        throws IOException
    {
        OpenTypeFont    font;

        // The caller keeps ownership of the stream; it is not closed here.
        font = (OpenTypeFont)new OpenTypeFont().load(new TTFFileReader(ttf));
        return convert(font, codepage);
    }

    /**
     * Converts a TrueType font to a PCL TrueType Soft-Font in the ISO 8859-1 codepage.
     *
     * @param   ttf         The TTF file to read from.
     * @return  the PCL TrueType Soft-Font resulting from the TTF file
     * @throws  IOException if any I/O error occurs
     * @see de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont
     */
    public static PCLSoftFontTrueType convert(
        OpenTypeFont    ttf
    )
        throws IOException
    {
        return convert(ttf, PCLCodepage.ISO8859_1);
    }

    /**
     * Converts a TrueType font to a PCL TrueType Soft-Font.
     *
     * @param   ttf         The TTF file to read from.
     * @param   codepage    The PCL codepage.
     * @return  the PCL TrueType Soft-Font resulting from the TTF file
     * @throws  IOException if any I/O error occurs
     * @see de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont
     */
    public static PCLSoftFontTrueType convert(
        OpenTypeFont    ttf,
        PCLCodepage     codepage
    )
        throws IOException
    {
        PCLSoftFontTrueType         sfp;
        PCLSoftFont.PCLCharacter[]  sfpChars;
        TableDirectory      tabDirOTF;
        TableDirectory      tabDir;
        OpenTypeHeadTable   tableHead;
        OpenTypeOS2Table    tableOS2;

        log.info("Creating Soft Font file...");

        sfp = new PCLSoftFontTrueType();
        tabDirOTF = ttf.getTableDirectory();
        tableHead = (OpenTypeHeadTable)tabDirOTF.getMandatoryTable("head");
        tableOS2 = (OpenTypeOS2Table)tabDirOTF.getMandatoryTable("OS/2");

        // Retrieve the unicodes (i.e. characters used - should be sorted
        // without duplicate).
        int         firstCharIndex;
        int         lastCharIndex;
        firstCharIndex = tableOS2.getFirstChar();
        lastCharIndex = tableOS2.getLastChar();

        // Translation to the target character encoding.
        int             firstCode = Integer.MAX_VALUE;
        int             lastCode = 0;
        int[]           cpTranslation;
        StringBuffer    transChars;

        cpTranslation = new int[256];
        Arrays.fill(cpTranslation, -1);
        transChars = new StringBuffer(lastCharIndex - firstCharIndex + 1);
        for (int c = firstCharIndex; c <= lastCharIndex; c++)
        {
            transChars.append((char)c);
        }

        byte[]  cpChars;
        int     origIdx;
        int     chIdx;
        cpChars = codepage.encodeString(transChars.toString());
        // This walks the encoded bytes in step with the source code points, so it assumes one
        // output byte per input character. The origIdx check after the loop guards against fewer
        // bytes than characters.
        for (chIdx = 0, origIdx = firstCharIndex; chIdx < cpChars.length; chIdx++, origIdx++)
        {
            int     c;

            c = cpChars[chIdx] & 0xff;
            // Skip characters the codepage could not encode (encoded as '?'),
            // unless the original character is '?' itself.
            if (c == 0x3f && origIdx != 0x3f)
            {
                // Nothing to do.
            }
            else
            {
                // This should never happen since no two Unicode characters should map to the
                // same PCL character.
                if (cpTranslation[c] >= 0)
                {
                    throw new OpenTypeIOException("Internal error - character '"
                        + c + "' already set to '" + cpTranslation[c]
                        + "' (setting to '" + origIdx + "').");
                }
                // cpTranslation maps a PCL byte code (0-255) to its source Unicode code point; -1
                // marks an unused code.
                cpTranslation[c] = origIdx;
                if (c < firstCode)
                    firstCode = c;
                if (c > lastCode)
                    lastCode = c;
            }
        }
        if (origIdx < lastCharIndex) // Should never happen.
        {
            throw new OpenTypeIOException("Internal error - invalid algorithm");
        }
        // This happens only when no code was set: firstCode is still Integer.MAX_VALUE and
        // lastCode is still 0.
        if (firstCode > lastCode)
        {
            throw new OpenTypeIOException("No character found in the input OpenType font!");
        }

        // Re-index the glyph data.
        boolean                         remapIndexes = true;
        OpenTypeHmtxTable               tableHmtx;
        OpenTypeCmapTable               tableCmap;
        OpenTypeGlyfTable               tableGlyf;
        OpenTypeGlyfData                glyfData;
        OpenTypeGlyfData                glyfDataOrig;
        PCLCharacterDefinitionTrueType  pclCharData;
        PCLSoftFont.PCLCharacter        pclChar;
        int             c;
        int             idx;
        int             newGlyphId = 0;
        int             glyphId;
        OpenTypeHmtxTable               tableHmtxNew;

        tableHmtx = (OpenTypeHmtxTable)tabDirOTF.getMandatoryTable("hmtx");
        tableCmap = (OpenTypeCmapTable)tabDirOTF.getMandatoryTable("cmap");
        tableGlyf = (OpenTypeGlyfTable)tabDirOTF.getMandatoryTable("glyf");

        // Indexed by code - firstCode. Codes between firstCode and lastCode that have no mapping
        // stay null.
        sfpChars = new PCLSoftFont.PCLCharacter[lastCode + 1 - firstCode];
        ArrayList<OpenTypeGlyfData>     compositeGlyfs = new ArrayList<OpenTypeGlyfData>();
        HashMap<Integer, Integer>       glyphIndexMapping = new HashMap<Integer, Integer>();
        OpenTypeHorizontalMetrics       metrics;
        tableHmtxNew = new OpenTypeHmtxTable();
        // This fills slot 0, so the first real glyph's metrics land at index 1 and match
        // newGlyphId.
        tableHmtxNew.add(new OpenTypeHorizontalMetrics()); // Glyph index 0 is not used.
        for (c = firstCode, idx = 0; c <= lastCode; c++, idx++)
        {
            int     oftIdx;

            oftIdx = cpTranslation[c];
            if (oftIdx < 0)
            {
                // Valid glyph without a mapping to the code page.
                log.info("Skipping the character: '" + (char)c + "'(" + c + ")");
                continue;
            }

            pclChar = new PCLSoftFont.PCLCharacter();
            pclChar.setCharCode(c);

            pclCharData = sfp.newCharacterDefinition();
            glyphId = tableCmap.getCharIndex(oftIdx);

            // Incremented before use, so the first new glyph id is 1. Each add to tableHmtxNew
            // happens in the same order, which keeps index newGlyphId in tableHmtxNew pointing at
            // that glyph's metrics.
            newGlyphId++;

            metrics = tableHmtx.get(glyphId);
            tableHmtxNew.add(metrics);

            pclCharData.setGlyfId(newGlyphId);
            glyfDataOrig = tableGlyf.get(glyphId);
            glyfData = new OpenTypeGlyfData(glyfDataOrig);

            // Record the composite glyphs since they are referring  to other glyphs.
            if (glyfData.isComposite())
                compositeGlyfs.add(glyfData);

            pclCharData.setGlyfData(glyfData);
            pclChar.setCharData(pclCharData);
            sfpChars[idx] = pclChar;
            // Maps the source glyph id to the new one, so composite components found later can be
            // redirected. Each character gets its own new id, even when two characters share a
            // source glyph.
            glyphIndexMapping.put(glyphId, newGlyphId);
        }

        // Adjust the composite glyphs to the remapped indexes.
        ArrayList<PCLSoftFont.PCLCharacter> extraChars = new ArrayList<PCLSoftFont.PCLCharacter>();
        // The list is walked by index because composites found below are appended to it during the
        // walk. Nested composites are handled this way, and a for-each iterator would throw
        // ConcurrentModificationException.
        for (int idxComposite = 0; idxComposite < compositeGlyfs.size(); idxComposite++)
        {
            OpenTypeGlyfData                    composite;
            OpenTypeGlyfData.CompositeGlyphData compData;

            composite = compositeGlyfs.get(idxComposite);
            for (compData = composite.getCompositeData();
                 compData != null; compData = compData.getNext())
            {
                glyphId = compData.getGlyphIndex();
                Integer     remapped = glyphIndexMapping.get(glyphId);

                if (remapped == null)
                {
                    // This is an additional character required for composite characters.
                    pclChar = new PCLSoftFont.PCLCharacter();
                    // After the first loop c is lastCode + 1, so glyphs needed only as composite
                    // components get codes just past lastCode: lastCode + 1, lastCode + 2, and so
                    // on.
                    pclChar.setCharCode(c++);
                    pclCharData = sfp.newCharacterDefinition();

                    newGlyphId++;
                    metrics = tableHmtx.get(glyphId);
                    tableHmtxNew.add(metrics);
                    pclCharData.setGlyfId(newGlyphId);
                    glyfDataOrig = tableGlyf.get(glyphId);
                    glyfData = new OpenTypeGlyfData(glyfDataOrig);

                    // Record the composite glyphs since they are referring to other glyphs.
                    if (glyfData.isComposite())
                        compositeGlyfs.add(glyfData);

                    pclCharData.setGlyfData(glyfData);
                    pclChar.setCharData(pclCharData);
                    extraChars.add(pclChar);
                    glyphIndexMapping.put(glyphId, newGlyphId);
                    remapped = newGlyphId;
                }
                // Redirects the component reference from the source glyph id to the new id, in the
                // copy held by the character definition.
                compData.setGlyphIndex(remapped);
            }
        }
        // The loop above leaves c one past the last code it assigned, so --c gives the last
        // assigned code. For example, with firstCode 32, lastCode 255 and two extra glyphs, c ends
        // at 258 and becomes 257. The array grows to 257 + 1 - 32 = 226 entries, and the extras
        // are copied in from index 255 - 32 + 1 = 224.
        if (--c > lastCode)
        {
            PCLSoftFont.PCLCharacter[]  newSfpChars;
            PCLSoftFont.PCLCharacter[]  extraSfpChars;

            if (extraChars.size() != (c - lastCode)) // Should never happen.
            {
                throw new OpenTypeIOException("Internal error - invalid algorithm");
            }
            newSfpChars = new PCLSoftFont.PCLCharacter[c + 1 - firstCode];
            System.arraycopy(sfpChars, 0, newSfpChars, 0, sfpChars.length);
            extraSfpChars = new PCLSoftFont.PCLCharacter[extraChars.size()];
            extraChars.toArray(extraSfpChars);
            System.arraycopy(extraSfpChars, 0, newSfpChars, lastCode - firstCode + 1, extraSfpChars.length);
            sfpChars = newSfpChars;
            lastCode = c;
        }
        else if (extraChars.size() != 0) // Should never happen.
        {
            throw new OpenTypeIOException("Internal error - invalid algorithm");
        }

        int     upem;

        upem = tableHead.getUPEM();
        // Scale factor is the font's units per em. The underline position is -20% of it: for upem
        // 2048, -round(409.6) = -410. The thickness is 5% of the OS/2 Windows ascent: winAscent
        // 1854 gives round(92.7) = 93.
        sfp
            .setScaleFactor(upem)
            .setMasterUnderlinePosition(-Math.round(upem * 0.2F))
            .setMasterUnderlineThickness(Math.round(tableOS2.getWinAscent() * UNDERLINE_THICKNESS_MULTIPLIER))
            .setItalic(ttf.isItalic())
            .setBaselinePosition(0)
            .setCellWidth(tableHead.getMaxX() - tableHead.getMinX())
            .setCellHeight(tableHead.getMaxY() - tableHead.getMinY())
            .setOrientation(Orientation.ORIENTATION_0)
            .setProportional(ttf.isProportional())
            .setCodepage(codepage)
            .setPitch(ttf.getPitch())
            .setHeight(0D)
            .setXHeight(ttf.getXHeight())
            .setWidthType(ttf.getPclWidthType())
            .setStrokeWeight(ttf.getPclStrokeWeight())
            .setQuality(Quality.LETTER)
            .setPlacement(Placement.NORMAL)
            .setTextHeight(ttf.getInterLineSpacing())
            .setTextWidth(tableOS2.getAvgCharWidth())
            .setFirstCode(firstCode)
            .setLastCode(lastCode)
            .setCapHeight(ttf.getCapHeight())
            .setFontName("SFT " + ttf.getFullName());

        // Add the PANOSE Description.
        sfp.addSegmentedData(
            new PanoseDescriptionSegmentedData(tableOS2.getPanoseDescription()));

        // Create the new table directory for the Global TrueType data.
        tabDir = new TableDirectory();
        // This builds the table set carried in the Global TrueType Data segment. The hmtx put here
        // is the remapped one, so its indexes follow the new glyph ids used by getWidth.
        tabDir
            .add(tableHead)
            .add(new OpenTypeHheaTable((OpenTypeHheaTable)
                tabDirOTF.getMandatoryTable("hhea")))
            .add(tableHmtxNew)
            .add(tabDirOTF.getMandatoryTable("maxp"))

            // Create new simple table, which really does not need glyf indirections.
            .add(new OpenTypeGdirTable())
            .add(tabDirOTF.getTable("cvt "))
            .add(tabDirOTF.getTable("fpgm"))
            .add(tabDirOTF.getTable("prep"));
        sfp.addSegmentedData(new GlobalTrueTypeDataSegmentedData(tabDir));

        // Finalize and write.
        sfp.setCharacters(sfpChars);

        return sfp;
    }

    /**
     * Converts a value in font units to the given font size using the unit converter.
     *
     * @param   value       The value to convert.
     * @param   iFontSize   The font size.
     * @return  the converted value
     */
    public int recomputeSize(int value, int iFontSize)
    {
        // The converter must be a PCLScalableFontUnitConverter, or this cast throws
        // ClassCastException.
        int result =  ((PCLScalableFontUnitConverter)getUnitConverter()).convert(value, iFontSize);
        return result;
    }

    /**
     * Sets a custom unit converter class (needs a constructor taking a {@link TableDirectory}).
     *
     * @param   unitConverterClass  The unit converter class.
     */
    public void setUnitConverterClass(Class unitConverterClass)
    {
        mUnitConverterClass = unitConverterClass;
    }

    /**
     * Segmented data (within a PCL TrueType Soft-Font header).
     */
    public static class SegmentedData
    {
        /**
         * The segmented data identification.
         */
        private int mId;

        /**
         * The optional data.
         */
        private byte[] mData = new byte[0];

        /**
         * The checksum.
         */
        private Integer mChecksum = null;

        /**
         * The segmented data default constructor.
         */
        public SegmentedData()
        {
            this(0);
        }

        /**
         * The segmented data constructor.
         *
         * @param   id  The segmented data identification.
         */
        public SegmentedData(int id)
        {
            mId = id;
        }

        /**
         * Retrieves the segmented data identification.
         *
         * @return  the segmented data identification
         */
        public int getId()
        {
            return mId;
        }

        /**
         * Sets the segmented data identification.
         *
         * @param   id  The segmented data identification.
         * @return  This instance (to allow chained setters).
         */
        public SegmentedData setId(int id)
        {
            mId = id;
            // Any change to id or data clears the cached checksum. An array changed in place after
            // setData is not detected, so set it again.
            mChecksum = null;
            return this;
        }

        /**
         * Creates all segmented data types.
         *
         * @return  The segmented data types
         */
        public final static SegmentedData[] getHandlers()
        {
            // New instances on every call, so each loaded segment gets its own handler object. The
            // first handler with a matching id wins.
            SegmentedData[] handlers = {
                new NullSegmentedData(),
                new CharacterComplementSegmentedData(),
                new CopyrightSegmentedData(),
                new GlobalTrueTypeDataSegmentedData(),
                new IntellifontFaceDataSegmentedData(),
                new PanoseDescriptionSegmentedData(),
                new XWindowsFontNameSegmentedData()
            };
            return handlers;
        }

        /**
         * Retrieves the size of the segmented data.
         *
         * @return  the size of the segmented data
         */
        public int getSize()
        {
            // 4 covers the 2-byte id and the 2-byte length.
            return mData.length + 4;
        }

        /**
         * Retrieves the segmented data.
         *
         * @return  the segmented data
         */
        public byte[] getData()
        {
            return mData;
        }

        /**
         * Sets the segmented data.
         *
         * @param   data    The segmented data.
         * @return  This instance (to allow chained setters).
         */
        public SegmentedData setData(byte[] data)
        {
            mData = data;
            mChecksum = null;
            return this;
        }

        /**
         * Loads the segmented data header.
         *
         * @param   in          The data stream.
         * @param   iMaxLength  The maximum length that can be read before reaching
         *                      the end of the PCL TrueType Soft-Font header.
         * @return  the data chunk (may be of a subclass)
         * @throws  IOException if an I/O error occurs
         * @throws  PCLIOException if there is not enough space left
         */
        public SegmentedData load(
            DataInputStream     in,
            int                 iMaxLength
        )
            throws IOException
        {
            SegmentedData  handler;
            SegmentedData[] handlers;

            mId = in.readUnsignedShort();
            // Unknown ids are loaded into this generic instance as raw bytes. Known ids are loaded
            // into a fresh subclass instance, so the returned object may not be this.
            handler = this;
            handlers = getHandlers();
            for (int idxHandler = 0; idxHandler < handlers.length; idxHandler++)
            {
                if (handlers[idxHandler].getId() == mId)
                {
                    handler = handlers[idxHandler];
                    break;
                }
            }
            return handler.loadData(in, iMaxLength);
        }

        /**
         * Loads the data.
         *
         * @param   in          The data stream.
         * @param   iMaxLength  The maximum length that can be read before reaching
         *                      the end of the PCL TrueType Soft-Font header.
         * @return  this instance
         * @throws  IOException if an I/O error occurs
         * @throws  PCLIOException if there is not enough space left
         */
        private SegmentedData loadData(
            DataInputStream     in,
            int                 iMaxLength
        )
            throws IOException
        {
            int     iDataSize;

            iDataSize = in.readUnsignedShort();
            // iMaxLength still counts the 4-byte segment header, although id and length are
            // already read. With 20 bytes left, a length of 16 fits and 17 throws.
            if (iDataSize > iMaxLength - 4)
            {
                throw new PCLIOException("Error loading TrueType segmented data - "
                    + "segmented data length (" + iDataSize + ")"
                    + " exceeds remaining Soft-Font header size (" + iMaxLength + ")!",
                    in);
            }
            mData = new byte[iDataSize];
            in.readFully(mData);

            mChecksum = null;
            return this;
        }

        /**
         * Saves the segmented data header.
         *
         * @param   out         The data stream.
         * @throws  IOException if an I/O error occurs
         */
        public void save(
            DataOutputStream    out
        )
            throws IOException
        {
            out.writeShort(mId);
            // The length is written as 16 bits and read back unsigned, so data must stay within
            // 65535 bytes.
            out.writeShort(mData.length);
            out.write(mData);
        }

        /**
         * Calculates the segmented data checksum.
         *
         * @return  the checksum
         */
        public int checksum()
        {
            // The checksum covers id, length and data. It is cached until setId or setData clears
            // it.
            if (null == mChecksum)
            {
                int     c;

                c = PCLSoftFontDataUtil.checksumShort(mId)
                    + PCLSoftFontDataUtil.checksumShort(mData.length)
                    + PCLSoftFontDataUtil.checksumBytes(mData);
                mChecksum = Integer.valueOf(c);
            }
            return mChecksum;
        }
    }

    /**
     * The abstract OpenType segmented data type (within a PCL TrueType Soft-Font header).
     */
    protected static class OpenTypeSegmentedData<OpenTypeData extends OpenTypeFontObject>
        extends SegmentedData
    {
        /**
         * The cached OpenType data.
         */
        private OpenTypeData mOpenTypeData = null;

        /**
         * The OpenType segmented data default constructor.
         *
         * @param   id  The segmented data identification.
         */
        public OpenTypeSegmentedData(int id)
        {
            super(id);
        }

        /**
         * Gets the data (loading if necessary).
         *
         * @param   data    The empty object to load the data into.
         * @return  the data
         */
        protected OpenTypeData getData(
            OpenTypeData    data
        )
        {
            // Parsed from the raw bytes only on the first call. Later calls ignore the argument
            // and return the cached object.
            if (null == mOpenTypeData)
            {
                try
                {
                    ByteArrayInputStream    stream;
                    TTFFileReader           reader;

                    stream = new ByteArrayInputStream(getData());
                    reader = new TTFFileReader(stream);
                    mOpenTypeData = (OpenTypeData)data.load(reader);
                }
                catch (IOException e)
                {
                    // Wrapped unchecked because the getters built on this do not declare
                    // IOException.
                    throw new RuntimeException(e);
                }
            }
            return mOpenTypeData;
        }

        /**
         * Sets the OpenType data.
         *
         * @param   data    The OpenType data.
         * @return  This instance (to allow chained setters).
         */
        protected OpenTypeSegmentedData setData(OpenTypeData data)
        {
            if (null == data)
            {
                throw new IllegalArgumentException("Open Type data cannot be null!");
            }

            ByteArrayOutputStream   stream;
            TTFFileWriter           writer;

            stream = new ByteArrayOutputStream();
            writer = new TTFFileWriter(stream);
            try
            {
                data.save(writer);
                stream.flush();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            // The object is serialized now, so later changes to it are not reflected in the bytes
            // or the checksum until it is set again.
            setData(stream.toByteArray());
            mOpenTypeData = data;

            return this;
        }

        /**
         * Loads the segmented data header.
         *
         * @param   in          The data stream.
         * @param   iMaxLength  The maximum length that can be read before reaching
         *                      the end of the PCL TrueType Soft-Font header.
         * @return  the data chunk (may be of a subclass)
         * @throws  IOException if an I/O error occurs
         * @throws  PCLIOException if there is not enough space left
         */
        @Override
        public SegmentedData load(
            DataInputStream     in,
            int                 iMaxLength
        )
            throws IOException
        {
            OpenTypeSegmentedData  loaded;

            loaded = (OpenTypeSegmentedData)super.load(in, iMaxLength);
            // Drops any parsed object so the next getData re-parses the newly loaded bytes.
            loaded.mOpenTypeData = null;
            return loaded;
        }
    }

    /**
     * The "NULL" segmented data type (within a PCL TrueType Soft-Font header).
     */
    public static class NullSegmentedData
        extends SegmentedData
    {
        /**
         * The Null segmented data type identifier.
         */
        public static final int TAG = 0xffff;

        /**
         * The Null segmented data default constructor.
         */
        public NullSegmentedData()
        {
            super(TAG);
        }
    }

    /**
     * The "Character Complement" segmented data type (within a PCL TrueType Soft-Font
     * header).
     */
    public static class CharacterComplementSegmentedData
        extends SegmentedData
    {
        /**
         * The Character Complement segmented data default constructor.
         */
        public CharacterComplementSegmentedData()
        {
            super(0x4343);
        }
    }

    /**
     * The "Copyright" segmented data type (within a PCL TrueType Soft-Font header).
     */
    public static class CopyrightSegmentedData
        extends SegmentedData
    {
        /**
         * The Copyright segmented data default constructor.
         */
        public CopyrightSegmentedData()
        {
            super(0x4350);
        }
    }

    /**
     * The "Global True Type Data" segmented data type (within a PCL TrueType Soft-Font
     * header).
     */
    public static class GlobalTrueTypeDataSegmentedData
        extends OpenTypeSegmentedData<OpenTypeFont>
    {
        /**
         * The Global True Type Data segmented data type identifier.
         */
        public static final int TAG = 0x4754;

        /**
         * The Global True Type Data segmented data type default constructor.
         */
        public GlobalTrueTypeDataSegmentedData()
        {
            super(TAG);
        }

        /**
         * The segmented data constructor.
         *
         * @param   tabDir  The table directory of the Global TrueType data.
         */
        public GlobalTrueTypeDataSegmentedData(TableDirectory tabDir)
        {
            this();
            setGlobalTrueTypeData(tabDir);
        }

        /**
         * Retrieves the Global TrueType data.
         *
         * @return  the Global TrueType data
         */
        public TableDirectory getGlobalTrueTypeData()
        {
            return getData(new OpenTypeFont()).getTableDirectory();
        }

        /**
         * Sets the Global TrueType data.
         *
         * @param   dirTab  The table directory of the Global TrueType data.
         * @return  This instance (to allow chained setters).
         */
        public GlobalTrueTypeDataSegmentedData setGlobalTrueTypeData(TableDirectory dirTab)
        {
            OpenTypeFont  fontData;

            fontData = new OpenTypeFont();
            fontData.setTableDirectory(dirTab);
            setData(fontData);
            return this;
        }

        /**
         * Updates the checksum of all tables.
         */
        public void updateChecksum()
        {
            updateChecksum(true);
        }

        /**
         * Updates the checksum of all tables.
         *
         * @param   updateAdjustment    The flag to indicate the checksum adjustment of
         *                              the head table should be updated as well.
         */
        public void updateChecksum(
            boolean     updateAdjustment
        )
        {
            // Re-parses, updates the checksums and re-serializes through setData, which also
            // resets this segment's cached checksum.
            setData(getData(new OpenTypeFont()).updateChecksum(updateAdjustment));
        }
    }

    /**
     * The "IntelliFont Face Data" segmented data type (within a PCL TrueType Soft-Font
     * header).
     */
    public static class IntellifontFaceDataSegmentedData
        extends SegmentedData
    {
        /**
         * The IntelliFont Face Data segmented data type default constructor.
         */
        public IntellifontFaceDataSegmentedData()
        {
            super(0x4946);
        }
    }

    /**
     * The "PANOSE Description" segmented data type (within a PCL TrueType Soft-Font
     * header).
     */
    public static class PanoseDescriptionSegmentedData
        extends OpenTypeSegmentedData<OpenTypeOS2Table.OpenTypePanoseDescription>
    {
        /**
         * The PANOSE Description segmented data type default constructor.
         */
        public PanoseDescriptionSegmentedData()
        {
            super(0x5041);
        }

        /**
         * The segmented data constructor.
         *
         * @param   panose  The PANOSE description.
         */
        public PanoseDescriptionSegmentedData(OpenTypeOS2Table.OpenTypePanoseDescription panose)
        {
            this();
            setPanose(panose);
        }

        /**
         * Retrieves the PANOSE description.
         *
         * @return  the PANOSE description
         */
        public OpenTypeOS2Table.OpenTypePanoseDescription getPanose()
        {
            return getData(new OpenTypeOS2Table.OpenTypePanoseDescription());
        }

        /**
         * Sets the PANOSE description.
         *
         * @param   panose  The PANOSE description.
         * @return  This instance (to allow chained setters).
         */
        public PanoseDescriptionSegmentedData setPanose(
            OpenTypeOS2Table.OpenTypePanoseDescription    panose
        )
        {
            setData(panose);
            return this;
        }
    }

    /**
     * The "XWindows Font Name" segmented data type (within a PCL TrueType Soft-Font
     * header).
     */
    public static class XWindowsFontNameSegmentedData
        extends SegmentedData
    {
        /**
         * The XWindows Font Name segmented data type default constructor.
         */
        public XWindowsFontNameSegmentedData()
        {
            super(0x585A);
        }
    }
}
