/*
 * Begin structured field with type ID 13871309, either parsed from an accessor or created from a
 * name, which may be null.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginFormMap extends AbstractBeginStructuredField {

    public BeginFormMap(final StructuredFieldAccessor accessor) throws IOException {
        super(13871309, accessor);
    }

    public BeginFormMap(final String name) {
        super(13871309, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
        // No reserved bytes and no extra triplets. With no name and no placeholder, the data is
        // empty.
        return defaultToStructuredField(context, 0);
    }

}
