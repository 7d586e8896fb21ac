package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Children of {@link SectionPartSelector}.
 *
 */
public interface SectionPartSelectorChild<P extends Element, C extends Element> extends Element<P, C> {
}
