package de.dorrevia.mtext.afpbox.ptoca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Describes the characteristics of the medium presentation space used to interpret the following Presentation Text Data structured field, as specified by MO:DCA-P.<br>
 * <br>
 * Use this class only if no data follows in addition to this object's serialized data.
 */
public final class PresentationTextDataDescriptorFormat1 extends AbstractPresentationTextDataDescriptor
{
    /**
     * Creates an empty instance with an empty Presentation Text Data Descriptor.
     */
    public PresentationTextDataDescriptorFormat1()
    {
        super(0xD3A69B);
    }

    /**
     * Creates the instance with the data from the the given {@link StructuredFieldAccessor}.
     *
     * @param accessor The {@link StructuredFieldAccessor} to read data from.
     */
    public PresentationTextDataDescriptorFormat1(StructuredFieldAccessor accessor) throws IOException
    {
        super(0xD3A69B, accessor);
        InputStream in = accessor.getSegmentedDataAsStream();
        byte[] header = new byte[10];
        // Fewer than 10 data bytes is rejected. Any bytes after the header are ignored.
        if (StreamUtil.readUntilDone(in, header) < header.length)
            throw new AFPDataException("Error reading Presentation Text Data Descriptor: invalid header.");
        mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(header, 0));
        mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(header, 1));
        // The extents here are 2-byte words at offsets 6 and 8, unlike Format 2, which uses 3
        // bytes each.
        mUnitsPerUnitBaseX = ByteArrayUtil.getWord(header, 2);
        mUnitsPerUnitBaseY = ByteArrayUtil.getWord(header, 4);
        mExtentX = ByteArrayUtil.getWord(header, 6);
        mExtentY = ByteArrayUtil.getWord(header, 8);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context)
    {
        // 12 bytes are allocated but only the first 10 are written. Bytes 10 and 11 stay zero, and
        // the reading constructor ignores them.
        byte[] data = new byte[12];
        ByteArrayUtil.setByte(data, 0, mUnitBaseX.mCode);
        ByteArrayUtil.setByte(data, 1, mUnitBaseY.mCode);
        ByteArrayUtil.setWord(data, 2, mUnitsPerUnitBaseX);
        ByteArrayUtil.setWord(data, 4, mUnitsPerUnitBaseY);
        ByteArrayUtil.setWord(data, 6, mExtentX);
        ByteArrayUtil.setWord(data, 8, mExtentY);

        return new StructuredField(mTypeID, 0, null, data);
    }

    /**
     * Returns a string representation of the instance, useful for debugging or verbose logging.
     */
    @Override
    public String toString()
    {
        return String.format("Presentation Text Data Descriptor Format 1 [unitX = 1/%s * %s, unitY = 1/%s * %s, extentX=%s, extentY=%s]",
            Integer.valueOf(mUnitsPerUnitBaseX), mUnitBaseX,
            Integer.valueOf(mUnitsPerUnitBaseY), mUnitBaseY,
            Integer.valueOf(mExtentX), Integer.valueOf(mExtentY));
    }
}
