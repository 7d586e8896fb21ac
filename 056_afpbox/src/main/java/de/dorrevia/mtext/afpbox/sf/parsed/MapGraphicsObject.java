/*
 * Converts the MGO structured field, whose only content is one mapping option triplet, between raw
 * bytes and this parsed form. Reading accepts exactly one repeating group, and that group must
 * hold a mapping option triplet. Writing emits that triplet after a fixed two-byte prefix.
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

/**
 * Parsed MGO structured field (D3ABBB).
 */
public final class MapGraphicsObject extends AbstractParsedStructuredField {
    /**
     * The accessor constructor makes sure this is set, but the public constructor accepts any
     * value, including null. A null value makes internalToRawStructuredField throw
     * NullPointerException when it converts the triplet.
     */
    public MappingOptionTriplet mMappingOptionTriplet;

    /**
     * Standard constructor.
     *
     * @param mappingOptionTriplet value to set for the only triplet to be contained in the field
     */
    public MapGraphicsObject(final MappingOptionTriplet mappingOptionTriplet) {
        // 13872059 is the decimal form of the D3ABBB identifier in the class comment.
        super(13872059);
        this.mMappingOptionTriplet = mappingOptionTriplet;
    }

    public MapGraphicsObject(final StructuredFieldAccessor accessor) throws IOException {
        super(13872059, accessor);

        final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor);
        // Zero groups and several groups are both rejected rather than merged.
        if (parsedTripletInfo.mRepeatingGroups.size() != 1) {
            throw new AFPDataException("Error reading Map Graphics Object: Expected exactly one repeating group.");
        }
        // Other triplet types are ignored. If the group holds several mapping option triplets, the
        // last one is kept.
        for (final AbstractParsedTriplet triplet : parsedTripletInfo.mRepeatingGroups.get(0).mTriplets) {
            if (triplet instanceof MappingOptionTriplet) {
                this.mMappingOptionTriplet = (MappingOptionTriplet)triplet;
            }
        }
        if (this.mMappingOptionTriplet == null) {
            throw new AFPDataException("Error reading Map Graphics Object: Missing Mapping Option Triplet.");
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
            // The mapping option triplet is the only triplet written; no charset triplet is added.
            tripletWriter.write(this.mMappingOptionTriplet.toRawTriplet(context));
        } catch(final IOException e) {
            // Error should never happen because ByteArrayOutputStream doesn't throw
            throw new IllegalStateException("Corrupted code.");
        }

        // The bytes 0 and 5 are placed before the triplet bytes, in that order, without depending
        // on the triplet's length.
        final byte[] data = ByteArrayUtil.concat(new byte[] { 0, 5 }, baos.toByteArray());
        return new StructuredField(13872059, 0, null, data);
    }
}
