package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * The interface of RootParts and RootPartInstances.
 * In DOM, they are the children of the Root element.
 */
public interface RootChild<P extends Element, C extends Element> 
    extends Element<P, C>
{
}
