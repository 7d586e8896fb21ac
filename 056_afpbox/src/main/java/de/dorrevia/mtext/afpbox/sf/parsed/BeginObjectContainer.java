/*
 * Models a Begin Object Container field that is either read through an accessor or built from a
 * name and an object classification triplet. When reading, the superclass handles the common
 * triplet data and this class then picks out the classification triplet. Encoding requires both
 * the name and that triplet before it delegates to the shared default encoder.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;

import java.io.IOException;

public final class BeginObjectContainer extends AbstractBeginStructuredField {
    /**
     * Set by triplet parsing or by the building constructor; it stays null when a read field
     * carries no such triplet, and encoding then fails.
     */
    public ObjectClassificationTriplet mObjectClassificationTriplet;

    public BeginObjectContainer(StructuredFieldAccessor accessor) throws IOException {
        super(13871250, accessor);
    }

    @Override
    protected void initFromTriplets(ParsedTripletInfo parsedTripletInfo) throws AFPException {
        // Common triplet handling runs first. The loop then keeps the last classification triplet
        // it finds, so if there are two, the second one wins.
        super.initFromTriplets(parsedTripletInfo);

        for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
            if (triplet instanceof ObjectClassificationTriplet) {
                mObjectClassificationTriplet = (ObjectClassificationTriplet) triplet;
            }
        }
    }

    public BeginObjectContainer(String name, ObjectClassificationTriplet objectClassificationTriplet) throws AFPException {
        super(13871250, name);
        this.mObjectClassificationTriplet = objectClassificationTriplet;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        // Both checks run before any bytes are built, so an incomplete object raises
        // AFPDataException instead of producing a partial field.
        if (mName == null) {
            throw new AFPDataException("Invalid Begin Object Container: Name must not be null.");
        } else if (mObjectClassificationTriplet == null) {
            throw new AFPDataException("Illegal Begin Object Container: Missing Object Classification Triplet.");
        }

        return defaultToStructuredField(context, 0, mObjectClassificationTriplet);
    }

}
