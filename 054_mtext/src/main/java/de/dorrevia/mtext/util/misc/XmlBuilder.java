package de.dorrevia.mtext.util.misc;

/**
 * Extends the {@link XmlFragmentBuilder} with at least an xml header,
 * defining a main namespace and an option to append a fragment.
 */
public interface XmlBuilder extends XmlFragmentBuilder
{
	/**
	 * Sets the xml header.
	 * 
	 * @param encoding
	 */
	void header(String encoding);

	/**
	 * <p>
	 * Optionally define a namespace, that will be used for all elements.
	 * </p><p>
	 * If a namespace was set, the next tag that is created using
	 * startTag() will get a namespace definition.
	 * </p>
	 * 
	 * @param uri is the uri of the namespace
	 * @param prefix is the used namespace prefix.
	 */
	void setMainNamespace(String uri, String prefix);

	/**
	 * Create a fragment, that can be appended using {@link #appendFragment}.
	 * 
	 * @return the new fragment.
	 */
	XmlFragmentBuilder createFragment();

	/**
	 * Can be used to append a fragment, created using {@link #createFragment()}.
	 * 
	 * @param fragment a fragment, created using {@link #createFragment()}.
	 */
	void appendFragment(XmlFragmentBuilder fragment);

}
