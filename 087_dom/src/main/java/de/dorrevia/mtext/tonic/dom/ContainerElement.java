package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * An element related to a {@link Container}.
 */
public interface ContainerElement<P extends Element, C extends Element> extends Element<P, C> {
}
