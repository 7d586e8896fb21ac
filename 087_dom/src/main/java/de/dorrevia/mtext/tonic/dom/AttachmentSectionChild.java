/*
 * Marker interface for the element types an attachment section accepts as children.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

public interface AttachmentSectionChild<P extends Element, C extends Element>
	extends Element<P, C>
{
}
