/*
 * Collects the elements changed by operations in a hash set, so each element is reported once
 * however often it is added; null is ignored, and the set can be read as an array and then
 * cleared.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.HashSet;
import java.util.Set;

public class OperationContext implements Context {

	private Set<Element> mElementSet;

	public OperationContext() {
		mElementSet = new HashSet<>();
	}

	public Element[] getChangedElements() {
		return mElementSet.toArray(new Element[mElementSet.size()]);
	}

	public void clearChangedElements() {
		mElementSet.clear();
	}

	public void addChangedElement(Element element) {
		if (element != null) mElementSet.add(element);
	}
}
