package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/** Common base interface for {@link Section} and all its children. */
public interface SectionElement<P extends Element, C extends Element> extends Element<P, C> {
}
