/*
 * Wraps the Begin Code Page structured field under one fixed id, which both constructors pass to
 * AbstractBeginStructuredField. One constructor parses the field from a raw accessor, and the
 * other creates it from a code page name so it can be written.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractBeginStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

/**
 * Begin Code Page structured field.
 */
public final class BeginCodePage extends AbstractBeginStructuredField {

    public BeginCodePage(StructuredFieldAccessor sfAccessor) throws IOException {
        super(13871239, sfAccessor);
    }

    public BeginCodePage(String codePageNameFromCodePage) {
        super(13871239, codePageNameFromCodePage);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        // Serialisation is left to the base class default, with 0 as the second argument.
        return defaultToStructuredField(context, 0);
    }
}
