package de.dorrevia.mtext.util.misc;

/**
 * Build helper for xml-oriented data structures.
 */
public interface XmlFragmentBuilder
{
	/**
	 * To add an element to the structure.
	 * 
	 * @param name name of element.
	 */
	void startTag(String name);

	/**
	 * To add text to an element.
	 * 
	 * @param value
	 */
	void text(String value);

	/**
	 * To add an attribute to an element.
	 * 
	 * @param name
	 * @param value
	 */
	void attribute(String name, String value);

	/**
	 * Close a tag - a tag that was opened using {@link #startTag(String)}.
	 */
	void closeTag();

	/**
	 * Like {@link #closeTag()}, but checks the name of the tag to close.
	 * 
	 * @param name is the name used on startTag().
	 * @throws IllegalStateException
	 */
	void closeTag(final String name) throws IllegalStateException;
}
