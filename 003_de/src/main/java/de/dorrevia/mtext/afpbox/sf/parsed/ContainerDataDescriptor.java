/*
 * Reads and writes the Container Data Descriptor, whose data is a 12-byte header followed by
 * triplets. Only the object offset, image resolution and presentation space size triplets are
 * kept. The reading constructor checks that the header is complete, then parses the triplets and
 * stores the three kinds it knows. Writing emits 12 zero bytes and the stored triplets in a fixed
 * order, so header contents and any other triplets are not carried over.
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
    /**
     * Each of these fields is null when no triplet of that kind was read. If a kind occurs more
     * than once, the last one read is kept.
     */
    public ObjectOffsetTriplet mObjectOffsetTriplet;
    public ImageResolutionTriplet mImageResolutionTriplet;
    public ObjectContainerPresentationSpaceSizeTriplet mObjectContainerPresentationSpaceSizeTriplet;

    //type ID of the Container Data Descriptor (CDD)
    public ContainerDataDescriptor() {
        super(13870738);
    }

    /**
     * The header check reads a stream of the repeatable accessor's data, and readAndParse is then
     * called on that same accessor. That is why the data must be readable twice.
     */
    public ContainerDataDescriptor(StructuredFieldAccessor accessor) throws IOException {
        super(13870738, accessor);

        //extract triplets
        StructuredFieldAccessor repeatableSFAccessor = RepeatableSFAccessor.fromAccessor(accessor);

        //skip header section
        InputStream dataIn = repeatableSFAccessor.getSegmentedDataAsStream();
        byte[] headerSection = new byte[12];
        // Fewer than 12 bytes means the header is incomplete. The header bytes are only checked
        // for length and are not kept.
        if (StreamUtil.readUntilDone(dataIn, headerSection) < headerSection.length) {
            throw new AFPDataException("Error reading Container Data Descriptor: invalid header.");
        }

        // Triplets of any other type are parsed but dropped.
        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(repeatableSFAccessor);
        for (AbstractParsedTriplet parsedTriplet : parsedTripletInfo.mTriplets) {
            if (parsedTriplet instanceof ObjectOffsetTriplet) {
                mObjectOffsetTriplet = (ObjectOffsetTriplet) parsedTriplet;
            }
            else if (parsedTriplet instanceof ImageResolutionTriplet) {
                mImageResolutionTriplet = (ImageResolutionTriplet) parsedTriplet;
            }
            else if (parsedTriplet instanceof ObjectContainerPresentationSpaceSizeTriplet) {
                mObjectContainerPresentationSpaceSizeTriplet = (ObjectContainerPresentationSpaceSizeTriplet) parsedTriplet;
            }
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) {
        //write data of structured field
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            //header section
            baos.write(new byte[12]);

            //write triplets
            try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
                // Order is always offset, resolution, then size, whatever order they had when
                // read. Null fields are left out.
                if (mObjectOffsetTriplet != null) {
                    tripletWriter.write(mObjectOffsetTriplet.toRawTriplet(tripletContext));
                }
                if (mImageResolutionTriplet != null) {
                    tripletWriter.write(mImageResolutionTriplet.toRawTriplet(tripletContext));
                }
                if (mObjectContainerPresentationSpaceSizeTriplet != null) {
                    tripletWriter.write(mObjectContainerPresentationSpaceSizeTriplet.toRawTriplet(tripletContext));
                }
            }

            // The data holds only the 12 header bytes when all three triplet fields are null.
            return new StructuredField(mTypeID, 0, null, baos.toByteArray());
        } catch (IOException ex) {
            // Writing to an in-memory stream is not expected to fail, so an IOException here
            // becomes an unchecked exception.
            throw new IllegalStateException("Corrupted code.");
        }
    }

    @Override
    public String toString() {
        // Absent triplets print as null.
        return "Container Data Descriptor [" + mObjectOffsetTriplet + ", " + mImageResolutionTriplet + ", " + mObjectContainerPresentationSpaceSizeTriplet + "]";
    }
}
