package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;

/**
 * Merge rule for any elements with a common unique resolved object
 */
abstract public class AbstractCommonUniqueElementMergeRule extends DefaultMergeRule {

	/**
	 * Resolves a unique object (either the unique element name string or any object derived from the element content). If
	 * (equal) objects of type other than 'String' (e.g. 'Integer'), make sure 'equals()' is properly
	 * implemented.
	 * @return either a String as element name or any other object identifying the element - should return null, if no
	 *   unique object can be resolved
	 * @param element element for which the unique object should be resolved
	 */
	abstract protected Object resolveUniqueObject(final Element element);

	/**
	 * Return true, if the object resolved by resolveUniqueObject() is not null and equal in both nodes 
	 * @return true, if the object resolved by resolveUniqueObject() is not null and equal in both nodes
	 * @param element1 first element
	 * @param element2 second element
	 */
	@Override
	public boolean equalsElements(final Element element1, final Element element2) {
		final Object unique1 = resolveUniqueObject(element1);
		final Object unique2 = resolveUniqueObject(element2);
		// A null unique object never matches, not even another null, so elements without one are
		// never merged. The result uses unique1's equals, so types other than String need a
		// matching equals.
		if (unique1 != null && unique1.equals(unique2)) {
			return true;
		}
		else {
			return false;
		}
	}
}
