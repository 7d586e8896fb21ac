/*
 * Represents a Begin Print File field, read through an accessor or created from a name. Encoding
 * hands the context and 0 to the shared default encoder, with no name check and no extra triplets.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginPrintFile extends AbstractBeginStructuredField {
    public BeginPrintFile(StructuredFieldAccessor accessor) throws IOException {
        super(13871269, accessor);
    }

    public BeginPrintFile(String name) {
        super(13871269, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        return defaultToStructuredField(context, 0);
    }

}
