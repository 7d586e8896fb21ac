/*
 * Represents a Begin Page field, read through an accessor or created from a name. Encoding hands
 * only the context and 0 to the shared default encoder, with no name check and no extra triplets.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginPage extends AbstractBeginStructuredField {
    public BeginPage(StructuredFieldAccessor accessor) throws IOException {
        super(13871279, accessor);
    }

    public BeginPage(String name) {
        super(13871279, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        return defaultToStructuredField(context, 0);
    }
}
