/*
 * Represents a Begin Object Environment Group field, read through an accessor or created from a
 * name. Encoding passes only the context and 0 to the shared default encoder, with no extra
 * triplets and no name check, so a null name is not rejected here.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

public final class BeginObjectEnvGroup extends AbstractBeginStructuredField {
    public BeginObjectEnvGroup(StructuredFieldAccessor accessor) throws IOException {
        super(13871303, accessor);
    }

    public BeginObjectEnvGroup(String name) {
        super(13871303, name);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        return defaultToStructuredField(context, 0);
    }

}
