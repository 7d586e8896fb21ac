package de.dorrevia.tools.util;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.text.TextResolverManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads named values from a definition element: each value name maps to an XPath expression
 * relative to the element (see {@link #getXPathValueMap()}). Where a text resolver manager is
 * given, a value's "${...}" blocks are resolved through it.
 */
public abstract class ElementValuesReader {

	protected final Element mElement;

	protected final TextResolverManager mTextResolverManager;

	public ElementValuesReader(Element element, TextResolverManager textResolverManager) {
		mElement = element;
		mTextResolverManager = textResolverManager;
	}

	/**
	 * The value names with their XPath expressions relative to the element.
	 */
	protected abstract Map<String, String> getXPathValueMap();

	/**
	 * The name of the value that is this reader's key.
	 */
	public abstract String getKeyValueName();

	public Element getElement() {
		return mElement;
	}

	/**
	 * The value that identifies this reader among the others of its collection.
	 */
	public String getKey() {
		return getSubNodeValue(getKeyValueName());
	}

	/**
	 * The value of the given name: its XPath expression evaluated on the element, null where the
	 * name has no expression or the expression finds nothing.
	 */
	public String getSubNodeValue(String valueName) {
		String xpath = getXPathValueMap().get(valueName);
		if (xpath == null) {
			return null;
		}
		String value = DOMUtils.evaluateXPathAsString(xpath, mElement);
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (mTextResolverManager != null) {
			value = mTextResolverManager.resolveText(value, null, mElement);
		}
		return value;
	}

	/**
	 * All values by name, in the order of {@link #getXPathValueMap()}.
	 */
	public Map<String, String> getNodeValueMap() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String valueName : getXPathValueMap().keySet()) {
			result.put(valueName, getSubNodeValue(valueName));
		}
		return result;
	}
}
