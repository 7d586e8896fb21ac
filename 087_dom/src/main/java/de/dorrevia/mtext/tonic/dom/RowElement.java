package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/** Interface for {@link Row}s and their related elements */
public interface RowElement<P extends Element, C extends Element> extends Element<P, C> {
}
