/*
 * Parses and serializes the Coded Font Control, which holds the repeating group length that
 * CodedFontIndex uses and an optional Metric Adjustment triplet. Parsing reads the triplets first,
 * then two data bytes: the group length and a retired parameter that must be 1. Serialization
 * writes those two bytes and then the triplet, if one is set.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Coded Font Control (X'D3A78A') structured field.
 * 
 * <pre>
 * Coded Font Control.
 * 
 * Defines the repeating group length used by the following Coded Font Index
 *     and may carry a Metric Adjustment triplet.
 * </pre>
 */
public final class CodedFontControl extends AbstractParsedStructuredField
{
    /** Coded Font Index Repeating Group Length, in bytes. */
    public int                mCFIRepeatingGroupLength    = 25;

    /** Metric adjustment triplet. */
    public MetricAdjustmentTriplet
                              mMetricAdjustmentTriplet    = null;

    /**
     * Creates the structured field.
     */
    public CodedFontControl()
    {
        // Leaves the group length at 25 and sets no triplet, so serializing a new instance writes
        // only the two data bytes.
        super(13870986);
    }

    /**
     * Parses the structured field.
     */
    public CodedFontControl(StructuredFieldAccessor accessor) throws IOException
    {
        super(13870986, accessor);

        // The same wrapped accessor serves both the triplet read and the segmented data stream
        // opened below.
        RepeatableSFAccessor repeatAccessor = RepeatableSFAccessor.fromAccessor(accessor);

        try
        {
            //
            // Read triplets.
            //

            ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatAccessor);
            for (AbstractParsedTriplet triplet : tripletInfo.mTriplets)
            {
                // Other triplet types are dropped, and if several Metric Adjustment triplets
                // appear, the last one wins.
                if (triplet instanceof MetricAdjustmentTriplet)
                    mMetricAdjustmentTriplet = (MetricAdjustmentTriplet)triplet;
            }

            //
            // Read segmented data.
            //

            try (InputStream in = repeatAccessor.getSegmentedDataAsStream())
            {
                byte[] data = new byte[2];
                // Fewer than 2 bytes is an error; bytes after the first two are neither read nor
                // checked.
                if (StreamUtil.readUntilDone(in, data) != data.length)
                    throw new AFPDataException("Error reading Coded Font Control: Invalid length.");

                // CodedFontIndex reads groups of this length and rejects lengths below 25, so this
                // value decides how the following index is split.
                mCFIRepeatingGroupLength = ByteArrayUtil.getByte(data, 0);

                // 2. Retired parameter.
                int retiredParameter = ByteArrayUtil.getByte(data, 1);
                // Serialization always writes 1 in this position, so a parsed field writes this
                // byte back unchanged.
                if (retiredParameter != 1)
                    throw new AFPDataException("Error reading Coded Font Control: Invalid value of retired parameter.");
            }
        }
        catch (EOFException e)
        {
            // Wraps an EOFException from the triplet or data read, keeping it as the cause.
            throw new AFPDataException(e);
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
    {
        // ByteArrayOutputStream.write(int) stores only the low 8 bits of each value, and both data
        // bytes go into the buffer before any triplet bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Segmented data:

        // 1. Repeating group length
        baos.write(mCFIRepeatingGroupLength);

        // 2. Retired parameter.
        baos.write(1);

        // Triplets:
        try (RawTripletWriter tripletWriter = new RawTripletWriter(baos))
        {
            // Only the Metric Adjustment triplet is written, so other triplets present in parsed
            // input are not kept.
            if (mMetricAdjustmentTriplet != null)
                tripletWriter.write(mMetricAdjustmentTriplet.toRawTriplet(context));
        }
        catch (IOException e)
        {
            // Should never occur.
            throw new IllegalStateException("Corrupted code.", e);
        }

        return new StructuredField(13870986, 0, null, baos.toByteArray());
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Coded Font Control [cfiRepeatingGroupLength = ");
        builder.append(mCFIRepeatingGroupLength);
        if (mMetricAdjustmentTriplet != null)
        {
            builder.append(", ");
            builder.append(mMetricAdjustmentTriplet);
        }
        builder.append("]");
        return builder.toString();
    }
}
