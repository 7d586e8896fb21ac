/*
 * Represents a DOM serialization error that takes its position from the InputContext currently
 * registered in the ContextRegistry when it is handled. handle() reads that context, copies the
 * input's location and the resource name onto the exception, and then defers to the superclass
 * handling.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class DOMException extends SerializationException {

    public DOMException(String message) {
        super(message);
    }

    @Override
    protected void handle()
    {
        // try to set location
        InputContext streamReaderInputContext = ContextRegistry.getInstance().get(InputContext.class);
        // When the context has no Input, the location stays null, and that null still overwrites
        // any location set earlier, because setLocation runs whenever a context exists.
        InputLocation location = null;
        DocumentName resourceName = null;
        if (streamReaderInputContext != null)
        {
            Input s = streamReaderInputContext.getInput();
            if (s != null)
            {
                location = s.getLocation();
            }
            resourceName = streamReaderInputContext.getResourceName();

            // overwrite with InputContext values
            setLocation(location);
            setResourceName(resourceName);
        }

        super.handle();
    }

}
