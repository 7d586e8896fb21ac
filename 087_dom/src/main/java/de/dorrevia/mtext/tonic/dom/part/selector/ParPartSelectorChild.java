package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Marker interface. Implementing it is what lets an element be a child of ParPartSelector.
 */
public interface ParPartSelectorChild<P extends Element, C extends Element> extends Element<P, C>
{
}
