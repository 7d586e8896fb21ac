/*
 * Holds the payload of a graphics data structured field as a byte array. The array is either read
 * whole from the accessor's segmented data stream or taken as given. Converting back to a raw
 * structured field hands over a copy of the array, and toString shows the bytes in hex up to a
 * fixed limit.
 */
package de.dorrevia.mtext.afpbox.goca.sf;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Graphics Data.
 */
public final class GraphicsData extends AbstractParsedStructuredField {
    /**
     * Upper bound on the number of payload bytes that toString passes to the hex dump.
     */
    private static final int MAX_DUMP_SIZE = 32;

    public byte[] mGOCAData; // TODO: --> immutable array!

    public GraphicsData(StructuredFieldAccessor sf)
            throws IOException {
        super(13889211, sf);

        InputStream is = sf.getSegmentedDataAsStream();
        mGOCAData = StreamUtil.readAll(is);
    }

    public GraphicsData(byte[] GOCAData) {
        super(13889211);
        // The caller's array reference is stored as is, so later changes to that array show
        // through this object.
        mGOCAData = GOCAData;
    }

    @Override
    protected StructuredField internalToRawStructuredField(
            TripletContext dataContext) {
        // Clones the payload so the raw field and this object do not share one array.
        return new StructuredField(mTypeID, 0, null,
                mGOCAData.clone());
    }

    @Override
    public String toString() {
        return String.format("Graphics Data [%s]",
                HexDataUtil.bytesToHex(mGOCAData, MAX_DUMP_SIZE));
    }
}
