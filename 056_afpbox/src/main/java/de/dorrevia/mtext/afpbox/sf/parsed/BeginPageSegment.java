/*
 * Represents a Begin Page Segment field, read through an accessor or created from a name, and
 * encoded through the shared default path with no extra triplets.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginPageSegment extends AbstractBeginStructuredField {
    public BeginPageSegment(StructuredFieldAccessor accessor) throws IOException {
        super(13871199, accessor);
    }

    public BeginPageSegment(String name) {
        super(13871199, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        // A null name is rejected with AFPDataException before encoding, as in Begin Overlay, so a
        // segment is never written without a name.
        if (mName == null) {
            throw new AFPDataException("Invalid Begin Page Segment: Name must not be null.");
        }

        return defaultToStructuredField(context, 0);
    }

}
