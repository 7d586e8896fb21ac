/*
 * Element exception type that carries the affected element and a message and adds no behaviour of
 * its own.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementException;

public class TargetAllreadyExistsException extends ElementException {

    public TargetAllreadyExistsException(AbstractElement element, String message) {
        super(element, message);
    }
}
