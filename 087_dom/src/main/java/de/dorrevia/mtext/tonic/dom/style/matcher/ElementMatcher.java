package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;

import java.util.function.Function;

/**
 * Interface to match an element using css selectors
 */
public interface ElementMatcher {
	
	/**
	 * Shown matchers range from 0 to this: id 10, index set 6, specifiers 4; combined matchers use
	 * their parts' maximum.
	 */
	public static final int MAX_PRIORITY = 10;

	/**
	 * Returns true if the element matcher matches the element.
	 */
	public boolean matches(ContentElement element);
	
	public int getPriority();
	
	/**
	 * Returns this element matcher as an equivalent css selector string.
	 * 
	 * @param elementName Function mapping from an internal element name to the tree represented element name
	 */
	public String asCssSelector(final Function<String, String> elementName);
}
