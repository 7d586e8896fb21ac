package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;

/**
 * Abstract merge rule that can merge elements based on the value of
 * one of its own attribute values, e.g. a name.
 *
 */
public abstract class AbstractUniqueNameMergeRule extends DefaultMergeRule {

	/**
	 * Get the name of the attribute containing the name of the unique
	 * element.
	 *
	 * @return Name of the attribute of the element containing the element name.
	 */
	protected abstract String getAttributeNameWithUniqueElementName();

	/** Constructor for child classes. */
	public AbstractUniqueNameMergeRule() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equalsElements(Element element1, Element element2) {
		String attributeNameWithUniqueElementName = getAttributeNameWithUniqueElementName();
		String attribute1 = element1.getAttribute(attributeNameWithUniqueElementName);
		String attribute2 = element2.getAttribute(attributeNameWithUniqueElementName);

		// A DOM getAttribute returns an empty string for a missing attribute, so two elements both
		// lacking it compare equal. The null check covers implementations that return null.
		return attribute1 != null && attribute1.equals(attribute2);
	}

}
