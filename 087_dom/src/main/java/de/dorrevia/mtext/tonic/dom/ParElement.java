package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * A ParElement contains {@link ParChild} elements.
 */
public interface ParElement<P extends Element, C extends Element> extends Element<P, C> {

}
