package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;

/**
 * Abstract merge rule that can merge elements based on the value of
 * one of its own or one of the child elements.
 *
 */
public abstract class AbstractCommonUniqueElementMergeRule extends DefaultMergeRule {
	/** Constructor for child classes. */
	public AbstractCommonUniqueElementMergeRule() {
		super();
	}

	/**
	 * Override this method and return a unique object for the given
	 * element. The objects returned this method must support the
	 * equals method.
	 *
	 * @param element The element to find the unique object for.
	 * @return The unique object identifying the element within the
	 *    object array.
	 */
	protected abstract Object resolveUniqueObject(Element element);

	/** {@inheritDoc} */
	@Override
	public boolean equalsElements(Element element1, Element element2) {
		Object unique1 = resolveUniqueObject(element1);
		Object unique2 = resolveUniqueObject(element2);

		// A null unique object never matches, not even another null. Elements without a key are
		// therefore never treated as equal.
		return unique1 != null && unique1.equals(unique2);
	}
}
