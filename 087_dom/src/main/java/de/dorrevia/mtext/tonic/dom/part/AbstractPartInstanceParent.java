/*
 * Element type that part instance builders take as their parent; it adds no members to Element.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.element.Element;

@SuppressWarnings(value = "unchecked")
public interface AbstractPartInstanceParent<P extends AbstractPartInstanceParent, C extends Element> extends Element<P, C>
{
}
