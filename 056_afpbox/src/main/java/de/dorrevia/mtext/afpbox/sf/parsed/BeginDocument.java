/*
 * Begin structured field with type ID 13871272. Unlike the other begin fields here, writing it
 * requires a name, reserves two bytes after the name, and always adds a CGCSGID triplet.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginDocument extends AbstractBeginStructuredField {

    public BeginDocument(final StructuredFieldAccessor accessor) throws IOException {
        super(13871272, accessor);
    }

    public BeginDocument(final String name) {
        super(13871272, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
        // Checked before any bytes are built, so a nameless instance cannot be written.
        if (mName == null)
            throw new AFPDataException("Invalid Begin Document: Name must not be null.");
        // The CGCSGID triplet carries the charset of the write context. For example, the data is 8
        // name bytes, 2 zero bytes, then that triplet and any placeholder triplets.
        return defaultToStructuredField(context, 2, new CGCSGIDTriplet(context.mCharset));
    }

}
