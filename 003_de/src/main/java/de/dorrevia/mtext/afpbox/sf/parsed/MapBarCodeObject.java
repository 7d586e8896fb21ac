/*
 * Reads and writes a Map Bar Code Object structured field whose payload is one repeating group
 * holding a Mapping Option triplet. The reading constructor parses triplets through SFTripletUtil.
 * It rejects input that lacks exactly one group, lacks the triplet, or has a map value other than
 * POSITION. The writer emits two fixed bytes followed by that triplet.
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
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class MapBarCodeObject extends AbstractParsedStructuredField {
    public MappingOptionTriplet mMappingOptionTriplet;

    /**
     * Takes the triplet as given. Unlike the reading constructor, it checks neither for null nor
     * for a POSITION map value.
     */
    public MapBarCodeObject(MappingOptionTriplet mappingOptionTriplet) {
        super(0xd3abeb);
        mMappingOptionTriplet = mappingOptionTriplet;
    }

    public MapBarCodeObject(StructuredFieldAccessor sfAccessor) throws IOException {
        super(0xd3abeb, sfAccessor);

        ParsedTripletInfo pti = SFTripletUtil.readAndParse(sfAccessor);
        // A field with zero or with two or more groups is rejected, not merged.
        if (pti.mRepeatingGroups.size() != 1) {
            throw new AFPDataException("Error reading Map Bar Code Object: Expected exactly one repeating group.");
        }
        // Other triplet types in the group are ignored. If the group holds two Mapping Option
        // triplets, the last one is kept.
        for (AbstractParsedTriplet pt : pti.mRepeatingGroups.get(0).mTriplets) {
            if (pt instanceof MappingOptionTriplet) {
                mMappingOptionTriplet = (MappingOptionTriplet) pt;
            }
        }
        if (mMappingOptionTriplet == null) {
            throw new AFPDataException("Error reading Map Bar Code Object: Missing Mapping Option Triplet.");
        }
        if (mMappingOptionTriplet.mMapValue != MappingOptionTriplet.MapValue.POSITION) {
            throw new AFPDataException("Error reading Map Bar Code Object: Invalid Map Value.");
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        byte[] sfData;
        try {
            try (ByteArrayOutputStream sfDataOS = new ByteArrayOutputStream()) {
                try (RawTripletWriter tw = new RawTripletWriter(sfDataOS)) {
                    // mMappingOptionTriplet must be non-null here, because it is dereferenced
                    // without a check.
                    tw.write(mMappingOptionTriplet.toRawTriplet(context));
                }

                // The result is the bytes 0 and 5 followed by the triplet bytes, so a 4-byte
                // triplet gives a 6-byte payload.
                sfData = ByteArrayUtil.concat(
                    new byte[] { 0, 5 },
                    sfDataOS.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Corrupted code.");
        }

        // Uses the literal type ID, the same value both constructors pass to super.
        return new StructuredField(0xd3abeb, 0, null, sfData);
    }
}
