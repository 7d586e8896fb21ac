/*
 * Holds a single MappingOptionTriplet for a Map Container Data field. Reading requires the triplet
 * data to form exactly one repeating group containing a MappingOptionTriplet; other triplets in
 * that group are ignored. Writing emits just that triplet behind a fixed two-byte prefix.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Map Container Data.
 */
public final class MapContainerData extends AbstractParsedStructuredField {

    /**
     * The reading constructor guarantees this is non-null. The writing constructor stores whatever
     * it is given, and internalToRawStructuredField dereferences it.
     */
    public MappingOptionTriplet mMappingOptionTriplet;

    /**
     * Creates an instance for writing.
     */
    public MapContainerData(MappingOptionTriplet mappingOptionTriplet) {
        super(13872018);
        this.mMappingOptionTriplet = mappingOptionTriplet;
    }

    /**
     * Creates an instance by reading a raw structured field.
     *
     * @param sfAccessor accessor holding the data of a raw structured field
     * @throws IOException          for I/O problems
     * @throws AFPDataException     for unexpected or invalid data
     */
    public MapContainerData(StructuredFieldAccessor sfAccessor) throws IOException {
        super(13872018, sfAccessor);

        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(sfAccessor);

        // Both zero groups and two or more groups are rejected.
        if (tripletInfo.mRepeatingGroups.size() != 1) {
            throw new AFPDataException("Error reading Map Container Data: Expected exactly one repeating group.");
        }

        ParsedRepeatingGroupInfo tripletRepeatingGroup = tripletInfo.mRepeatingGroups.get(0);
        // If several MappingOptionTriplets occur, the last one wins. Triplets of every other kind
        // are skipped.
        for (AbstractParsedTriplet abstractTriplet : tripletRepeatingGroup.mTriplets) {
            if (abstractTriplet instanceof MappingOptionTriplet) {
                mMappingOptionTriplet = (MappingOptionTriplet) abstractTriplet;
            }
        }

        if (mMappingOptionTriplet == null) {
            throw new AFPDataException("Error reading Map Container Data: Missing Mapping Option Triplet.");
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (RawTripletWriter rtw = new RawTripletWriter(baos)) {
            rtw.write(mMappingOptionTriplet.toRawTriplet(tripletContext));
        } catch (IOException e) {
            // The target is a ByteArrayOutputStream, so this branch only covers an IOException
            // raised by the triplet writer itself.
            throw new IllegalStateException("Corrupted code.");
        }
        // The constant prefix 0x00 0x05 is written whatever the triplet's actual size. For
        // example, a 3-byte triplet still yields the data 00 05 followed by those 3 bytes.
        byte[] data = ByteArrayUtil.concat(new byte[] {0, 5}, baos.toByteArray());

        return new StructuredField(13872018, 0, null, data);
    }
}
