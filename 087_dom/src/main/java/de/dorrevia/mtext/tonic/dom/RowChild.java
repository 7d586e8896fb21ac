package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/** Valid children of {@link Row}. */
public interface RowChild<P extends Element, C extends Element> extends Element<P, C> {

}
