package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * A ParChild is a DOM object, which is inserted into a Par.
 */
public interface ParChild<P extends Element, C extends Element> extends Element<P, C> {
}
