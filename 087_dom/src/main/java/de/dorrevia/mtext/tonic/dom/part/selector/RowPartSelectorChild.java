package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Children of {@link RowPartSelector}.
 *
 */
public interface RowPartSelectorChild<P extends Element, C extends Element> extends Element<P, C> {
}
