package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/** Valid children of {@link Section}. */
public interface SectionChild<P extends Element, C extends Element> extends Element<P, C> {

}
