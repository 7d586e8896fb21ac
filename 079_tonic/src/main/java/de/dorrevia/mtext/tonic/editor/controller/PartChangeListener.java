package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.List;

/**
 * A single abstract method, so it can be implemented with a lambda.
 */
public interface PartChangeListener {

	/**
	 * Callback method which is called, when a part will be changed.
	 *
	 * @param oldPart
	 *            the part before changing it.
	 * @param newPart
	 *            the converted part.
	 * @param requestType
	 *            the request type.
	 * @param removedElements
	 *            elements removed during part change.
	 */
	void partChanged(Part oldPart, Part newPart, String[] requestType, List<Element> removedElements);
}
