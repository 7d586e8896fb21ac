package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.ElementList;

/**
 * Implemented by elements that own inline label containers.
 */
public interface InlineLabelParent {

	/**
	 * Returns the element list holding the labels for this element.
	 * 
	 * @return the element list holding the labels.
	 */
	public ElementList<InlineLabelContainer> getChildren();

}
