package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.PrintDestination;
import de.dorrevia.mtext.config.Destination;

/**
 * Implementation class for a PrintDestination;<br>
 * acts merely as a wrapper class for a config element of type
 * "Destination".
 *
 * @see PrintDestination
 * @see de.dorrevia.mtext.config.Destination
 */
class PrintDestinationImpl implements PrintDestination {

    /**
     * Held by reference, so later changes to the destination show in the name and mime type.
     */
    private final Destination mDestination;

    /**
     * 
     * @param destination
     *            definition for the destination (by reference)
     */
    public PrintDestinationImpl(Destination destination) {
        mDestination = destination;
    }

    /**
     * Retrieves the name of the print destination.<br>
     * @see de.dorrevia.mtext.api.PrintDestination#getName()
     */
    public String getName() {
        return mDestination.getName();
    }

    /**
     * Retrieves the mime type of the print destination.<br>
     * @see de.dorrevia.mtext.api.PrintDestination#getMimeType()
     */
    public String getMimeType() {
        // Reports the renderer's mime type of the destination.
        return mDestination.getRendererMimeType();
    }

    /**
     * @see de.dorrevia.mtext.api.PrintDestination
     */
    public String toString() {
        // Example: name "A" with mime type "application/pdf" gives "Destination 'A'
        // (application/pdf)".
        StringBuilder result = new StringBuilder("Destination '");
        result.append(getName());
        result.append("' (");
        result.append(getMimeType());
        result.append(")");
        return result.toString();
    }

}
