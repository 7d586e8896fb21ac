package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Interface to be implemented by elements required to be part of a document.
 * Used to derive type-dependent lists of such elements.
 */
public interface DocumentElement<P extends Element, C extends Element> extends Element<P, C>
{
}
