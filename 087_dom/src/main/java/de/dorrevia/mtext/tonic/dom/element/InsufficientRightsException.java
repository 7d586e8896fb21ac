package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;

/**
 * This exception indicates that the needed rights are not available.
 */
public class InsufficientRightsException extends DOMVisitorException {

    /**
     * A DOMVisitorException, so it can be thrown from visitor callbacks that declare that type.
     */
    public InsufficientRightsException(String message) {
        super(message);
    }
}
