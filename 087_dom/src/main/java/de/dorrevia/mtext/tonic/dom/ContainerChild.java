package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * An element that can be a child of a
 * {@link de.dorrevia.mtext.tonic.dom.Container}.
 */
public interface ContainerChild<P extends Element, C extends Element> extends Element<P, C> {
}
