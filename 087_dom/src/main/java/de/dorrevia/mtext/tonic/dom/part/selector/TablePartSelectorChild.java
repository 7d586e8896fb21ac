package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Children of {@link TablePartSelector}.
 *
 */
public interface TablePartSelectorChild<P extends Element, C extends Element> extends Element<P, C> {
}
