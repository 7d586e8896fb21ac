package de.dorrevia.mtext.afpbox.ptoca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Describes the characteristics of the medium presentation space used to interpret the following Presentation Text Data structured field, as specified by MO:DCA-P.
 * <p>
 * Use this class if the serialized form of this object is followed by additional data.
 */
public final class PresentationTextDataDescriptorFormat2 extends AbstractPresentationTextDataDescriptor
{
    private static final int MAX_DUMP_SIZE = 32;

    /**
     * The PTOCA control sequence data.
     */
    public byte[] mPTOCAData;

    /**
     * Creates an empty instance with an empty Presentation Text Data Descriptor.
     */
    public PresentationTextDataDescriptorFormat2()
    {
        super(0xD3B19B);
        mPTOCAData = new byte[0];
    }

    /**
     * Creates the instance with the data from the the given {@link StructuredFieldAccessor}.
     *
     * @param accessor The {@link StructuredFieldAccessor} to read data from.
     */
    public PresentationTextDataDescriptorFormat2(StructuredFieldAccessor accessor) throws IOException
    {
        super(0xD3B19B, accessor);
        InputStream in = accessor.getSegmentedDataAsStream();
        // Unit bases at 0 and 1, units per unit base at 2 and 4, and 3-byte extents at 6 and 9,
        // for 12 bytes in all.
        byte[] header = new byte[12];
        // A header shorter than 12 bytes is rejected, but missing reserved bytes after it are
        // accepted.
        if (StreamUtil.readUntilDone(in, header) < header.length)
            throw new AFPDataException("Error reading Presentation Text Data Descriptor: invalid header.");
        mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(header, 0));
        mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(header, 1));
        mUnitsPerUnitBaseX = ByteArrayUtil.getWord(header, 2);
        mUnitsPerUnitBaseY = ByteArrayUtil.getWord(header, 4);
        mExtentX = ByteArrayUtil.get3BytesUnsigned(header, 6);
        mExtentY = ByteArrayUtil.get3BytesUnsigned(header, 9);

        // Skip 2 reserved bytes
        if (StreamUtil.trySkipNBytes(in, 2) < 2)
        {
            // Reserved bytes missing, so there is no PTOCA data
            mPTOCAData = new byte[0];
        }
        else
        {
            // Everything after the 14 fixed bytes is kept as PTOCA data.
            mPTOCAData = StreamUtil.readAll(in);
        }
    }

    /**
     * Parses all PTOCA commands in the PTOCA data specified by this instance, using the given handler.
     * 
     * @param handler The handler to receive PTOCA events.
     */
    public void parseAll(PTOCAHandler handler) throws IOException
    {
        // Each call parses from the start of mPTOCAData, which must not be null. checkEOF runs
        // after the available data has been parsed.
        PTOCAParser ptocaParser = new PTOCAParser(new ByteArrayInputStream(mPTOCAData), handler);
        ptocaParser.parseAvailable();
        ptocaParser.checkEOF();
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context)
    {
        // 14 fixed bytes plus the PTOCA data; for example, 5 data bytes give a 19-byte field. The
        // reserved word is always written, even when there is no data.
        byte[] data = new byte[14 + mPTOCAData.length];
        ByteArrayUtil.setByte(data, 0, mUnitBaseX.mCode);
        ByteArrayUtil.setByte(data, 1, mUnitBaseY.mCode);
        ByteArrayUtil.setWord(data, 2, mUnitsPerUnitBaseX);
        ByteArrayUtil.setWord(data, 4, mUnitsPerUnitBaseY);
        ByteArrayUtil.set3Bytes(data, 6, mExtentX);
        ByteArrayUtil.set3Bytes(data, 9, mExtentY);
        // 2 bytes reserved
        ByteArrayUtil.setWord(data, 12, 0);
        if (mPTOCAData.length > 0)
            System.arraycopy(mPTOCAData, 0, data, 14, mPTOCAData.length);

        return new StructuredField(mTypeID, 0, null, data);
    }

    /**
     * Returns a string representation of the instance, useful for debugging or verbose logging.
     */
    @Override
    public String toString()
    {
        return String.format("Presentation Text Data Descriptor Format 2 [unitX = 1/%s * %s, unitY = 1/%s * %s, extentX=%s, extentY=%s][%s]",
            Integer.valueOf(mUnitsPerUnitBaseX), mUnitBaseX,
            Integer.valueOf(mUnitsPerUnitBaseY), mUnitBaseY,
            Integer.valueOf(mExtentX), Integer.valueOf(mExtentY),
            HexDataUtil.bytesToHex(mPTOCAData, MAX_DUMP_SIZE));
    }
}
