package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;

/**
 * Merge rule for any config elements with a unique name attribute 
 */
abstract public class AbstractUniqueNameMergeRule extends DefaultMergeRule {

	/**
	 * Return the name of the attribute, which has a unique names for elements to be merged (merge rule "name")
	 * @return attribute name (e.g. 'name')
	 */
	abstract protected String getAttributeNameWithUniqueElementName();

	/**
	 * Return true, if the name attributes of both elements are equals - in this case, the elements should be merged
	 * @return true, if the name attributes of both elements are equals - in this case, the elements should be merged
	 * @param element1 first element to compare
	 * @param element2 second element to compare
	 */
	@Override
	public boolean equalsElements(final Element element1, final Element element2) {
		final String attributeNameWithUniqueElementName = getAttributeNameWithUniqueElementName();
		// The attribute name comes from the subclass and is used for both elements.
		final String attribute1 = element1.getAttribute(attributeNameWithUniqueElementName);
		final String attribute2 = element2.getAttribute(attributeNameWithUniqueElementName);
		// Elements are equal only when both values are equal strings. A null first value never
		// matches.
		if (attribute1 != null && attribute1.equals(attribute2)) {
			return true;
		}
		else {
			return false;
		}
	}
}
