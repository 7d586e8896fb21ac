package de.dorrevia.mtext.afpbox.ptoca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contains PTOCA data, as specified by MO:DCA-P.
 */
public final class PresentationTextData extends AbstractParsedStructuredField
{
    /**
     * Passed to the hex dump in toString as the size limit, so large fields do not flood logs.
     */
    private static final int MAX_DUMP_SIZE = 32;

    /**
     * The PTOCA control sequence data.
     */
    public byte[] mPTOCAData;

    /**
     * Creates an empty instance.
     */
    public PresentationTextData()
    {
        // The no-argument constructor leaves mPTOCAData null; it must be set before the field is
        // serialized.
        super(0xD3EE9B);
    }

    /**
     * Creates a new instance with the given PTOCA data.
     * 
     * @param ptocaData The PTOCA control sequence data.
     */
    public PresentationTextData(byte[] ptocaData)
    {
        super(0xD3EE9B);
        mPTOCAData = ptocaData;
    }

    /**
     * Creates the instance with the data from the the given {@link StructuredFieldAccessor}.
     * 
     * @param accessor The {@link StructuredFieldAccessor} to read data from.
     */
    public PresentationTextData(StructuredFieldAccessor accessor) throws IOException
    {
        super(0xD3EE9B, accessor);
        InputStream in = accessor.getSegmentedDataAsStream();
        // Everything left in the segmented data is taken as PTOCA data, without checking it.
        mPTOCAData = StreamUtil.readAll(in);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
    {
        // Cloned so later changes to mPTOCAData do not alter the raw field.
        return new StructuredField(0xD3EE9B, 0, null, mPTOCAData.clone());
    }

    /**
     * Returns a string representation of the instance, useful for debugging or verbose logging.
     */
    @Override
    public String toString()
    {
        return String.format("Presentation Text Data [%s]",
            HexDataUtil.bytesToHex(mPTOCAData, MAX_DUMP_SIZE));
    }
}
