/*
 * Models a Begin Resource field that carries a resource object type triplet and, for object
 * containers, an object classification triplet. Parsing replaces the inherited triplet handling:
 * it takes the name from the first token name and scans the triplets for the two kinds.
 * getResourceType exposes the parsed type, and encoding checks the name, the type and the
 * classification before delegating to the default encoder with 2 and both triplets.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;

import java.io.IOException;

public final class BeginResource extends AbstractBeginStructuredField {
    public ResourceObjectTypeTriplet mResourceObjectTypeTriplet;
    public ObjectClassificationTriplet mObjectClassificationTriplet;

    public BeginResource(StructuredFieldAccessor accessor) throws IOException {
        super(13871310, accessor);
    }

    public BeginResource(String name, ResourceObjectTypeTriplet resourceObjectTypeTriplet, ObjectClassificationTriplet objectClassificationTriplet) {
        super(13871310, name);
        this.mResourceObjectTypeTriplet = resourceObjectTypeTriplet;
        this.mObjectClassificationTriplet = objectClassificationTriplet;
    }

    @Override
    protected void initFromTriplets(ParsedTripletInfo parsedTripletInfo) {
        // The superclass version is not called, so the name comes only from the first token name
        // and no other inherited triplet handling runs.
        mName = parsedTripletInfo.mTokenNames.get(0);
        // The type triplet is reset so that a field without one leaves it null, which encoding
        // then rejects. The classification triplet is not reset here.
        mResourceObjectTypeTriplet = null;

        // If a kind appears more than once, the last triplet of that kind wins, and triplets of
        // other kinds are ignored.
        for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
            if (triplet instanceof ResourceObjectTypeTriplet) {
                mResourceObjectTypeTriplet = (ResourceObjectTypeTriplet) triplet;
            } else if (triplet instanceof ObjectClassificationTriplet) {
                mObjectClassificationTriplet = (ObjectClassificationTriplet) triplet;
            }
        }
    }

    /**
     * Returns null when no type triplet was parsed or given, so callers must handle null.
     */
    public ResourceObjectTypeTriplet.ResourceObjectType getResourceType() {
        return mResourceObjectTypeTriplet != null ? mResourceObjectTypeTriplet.mObjType : null;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        if (mName == null) {
            throw new AFPDataException("Invalid Begin Resource: Name must not be null.");
        } else if (mResourceObjectTypeTriplet == null) {
            throw new AFPDataException("Illegal Begin Resource: Missing Resource Object Type Triplet.");
        } else if (mResourceObjectTypeTriplet.mObjType == ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER && mObjectClassificationTriplet == null) {
            throw new AFPDataException("Illegal Begin Resource: Missing Object Classification Triplet for object container.");
        }

        return defaultToStructuredField(context, 2, mResourceObjectTypeTriplet, mObjectClassificationTriplet);
    }

}
