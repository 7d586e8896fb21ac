/*
 * Reads and writes a Container Data Descriptor, which is a 12-byte leading block followed by up to
 * three optional triplets: object offset, image resolution and presentation space size. The
 * reading constructor checks that the block is there, discards it, and keeps the last triplet of
 * each kind. Encoding writes 12 zero bytes and then each non-null triplet in a fixed order, so a
 * descriptor made with the no-argument constructor encodes to exactly 12 zero bytes.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectContainerPresentationSpaceSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContainerDataDescriptor extends AbstractParsedStructuredField {
    public ObjectOffsetTriplet mObjectOffsetTriplet;
    public ImageResolutionTriplet mImageResolutionTriplet;
    public ObjectContainerPresentationSpaceSizeTriplet mObjectContainerPresentationSpaceSizeTriplet;

    public ContainerDataDescriptor() {
        super(13870738);
    }

    public ContainerDataDescriptor(StructuredFieldAccessor accessor) throws IOException {
        super(13870738, accessor);

        // Both the header read and the triplet parse go through this wrapper rather than through
        // the original accessor.
        StructuredFieldAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(accessor);

        byte[] buffer = new byte[12];

        InputStream in = repeatableAccessor.getSegmentedDataAsStream();

        // The header bytes are only checked for presence and are not kept; a field that yields
        // fewer than 12 bytes fails with AFPDataException.
        if (StreamUtil.readUntilDone(in, buffer) < buffer.length) {
            throw new AFPDataException("Error reading Container Data Descriptor: invalid header.");
        }

        ParsedTripletInfo parsedTriplets = SFTripletUtil.readAndParse(repeatableAccessor);

        // Unrecognised triplet kinds are ignored, and when a kind repeats, the later triplet
        // overwrites the earlier one.
        for (AbstractParsedTriplet triplet : parsedTriplets.mTriplets) {
            if (triplet instanceof ObjectOffsetTriplet) {
                mObjectOffsetTriplet = (ObjectOffsetTriplet) triplet;
            } else if (triplet instanceof ImageResolutionTriplet) {
                mImageResolutionTriplet = (ImageResolutionTriplet) triplet;
            } else if (triplet instanceof ObjectContainerPresentationSpaceSizeTriplet) {
                mObjectContainerPresentationSpaceSizeTriplet = (ObjectContainerPresentationSpaceSizeTriplet) triplet;
            }
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The header is always written as zeros, whatever bytes were read, so header contents
            // do not survive a read and write round trip.
            baos.write(new byte[12]);

            // Triplets are written in this fixed order whatever order they were read in. The inner
            // try closes the writer before the outer code collects the bytes.
            try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
                if (mObjectOffsetTriplet != null) {
                    tripletWriter.write(mObjectOffsetTriplet.toRawTriplet(context));
                }

                if (mImageResolutionTriplet != null) {
                    tripletWriter.write(mImageResolutionTriplet.toRawTriplet(context));
                }

                if (mObjectContainerPresentationSpaceSizeTriplet != null) {
                    tripletWriter.write(mObjectContainerPresentationSpaceSizeTriplet.toRawTriplet(context));
                }
            }

            return new StructuredField(mTypeID, 0x00, null, baos.toByteArray());
        } catch (IOException ex) {
            throw new IllegalStateException("Corrupted code.");
        }
    }

    @Override
    public String toString() {
        // Any triplet that is absent prints as null.
        return "Container Data Descriptor [" + mObjectOffsetTriplet + ", " + mImageResolutionTriplet + ", "
                + mObjectContainerPresentationSpaceSizeTriplet + ']';
    }

}
