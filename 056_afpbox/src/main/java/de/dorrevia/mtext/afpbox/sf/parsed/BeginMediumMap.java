/*
 * Begin structured field with type ID 13871308. It can be parsed or created from a name, but
 * writing it requires a non-null name.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginMediumMap extends AbstractBeginStructuredField {

    public BeginMediumMap(final StructuredFieldAccessor accessor) throws IOException {
        super(13871308, accessor);
    }

    public BeginMediumMap(final String name) {
        super(13871308, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
        // Throws AFPDataException before any bytes are built. A parsed field with no token name,
        // or one created with null, cannot be written.
        if (mName == null)
            throw new AFPDataException("Invalid Begin Medium Map: Name must not be null.");
        return defaultToStructuredField(context, 0);
    }

}
