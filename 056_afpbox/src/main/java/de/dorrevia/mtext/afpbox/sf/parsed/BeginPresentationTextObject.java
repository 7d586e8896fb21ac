/*
 * Represents a Begin Presentation Text Object field, read through an accessor or created from a
 * name. Encoding passes only the context and 0 to the default encoder, adding no triplets and
 * doing no name validation.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginPresentationTextObject extends AbstractBeginStructuredField {
    public BeginPresentationTextObject(StructuredFieldAccessor accessor) throws IOException {
        super(13871259, accessor);
    }

    public BeginPresentationTextObject(String name) {
        super(13871259, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        return defaultToStructuredField(context, 0);
    }

}
