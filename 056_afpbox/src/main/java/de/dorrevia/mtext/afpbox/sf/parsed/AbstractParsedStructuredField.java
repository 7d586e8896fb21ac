/*
 * Base of parsed structured fields: it holds the type ID and, when built from an accessor, throws
 * IllegalArgumentException unless the accessor's current field has the expected ID.
 * toRawStructuredField works on a copied context, sets its mTypeID, and delegates to
 * internalToRawStructuredField. Subclasses override that method; the base version throws
 * UnsupportedOperationException.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public abstract class AbstractParsedStructuredField {

    public final int mTypeID;

    protected AbstractParsedStructuredField(final int typeID) {
        mTypeID = typeID;
    }

    protected AbstractParsedStructuredField(final int expectedTypeID, final StructuredFieldAccessor accessor) throws IOException {
        this(expectedTypeID);
        if (accessor.current().mTypeID != expectedTypeID)
            throw new IllegalArgumentException("Attempt to construct a wrong structured field.");
    }

    public final StructuredField toRawStructuredField(final TripletContext context) throws AFPException {
        // The type ID is set on a new context, not the caller's, and every subclass receives it
        // because this method is final.
        TripletContext context2 = new TripletContext(context);
        context2.mTypeID = mTypeID;
        return internalToRawStructuredField(context2);
    }

    protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

}
