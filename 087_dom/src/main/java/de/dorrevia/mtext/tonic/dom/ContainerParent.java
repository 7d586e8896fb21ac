package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * An element that can work as a (possible) parent for a {@link ContainerChild}.
 */
public interface ContainerParent<P extends Element, C extends Element> extends Element<P, C> {
}
