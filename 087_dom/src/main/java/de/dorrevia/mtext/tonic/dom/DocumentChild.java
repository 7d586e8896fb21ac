package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Interface to be implemented by element allowed as document children.
 * Used to derive type-dependent lists of such elements.
 */
public interface DocumentChild<P extends Element, C extends Element> extends Element<P, C>
{
}
