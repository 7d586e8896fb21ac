/*
 * Scope helper that puts only DOM elements with local name Stack in scope and filters them by the
 * value of their name attribute.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.mtext.util.dom.DOMUtils;

import org.w3c.dom.Element;

@Deprecated
public class StackNameScopeFilterHelper implements IScopeFilterHelper {

	@Override
	public String getName() {
		return "STACK_SCOPE";
	}

	@Override
	public String getLabel() {
		return "Stack scope";
	}

	@Override
	public boolean isElementInScope(Object element) {
		if (element instanceof Element e) {
			String localName = e.getLocalName();
			return "Stack".equals(localName);
		}
		return false;
	}

	@Override
	public String getElementFilterValue(Object element) {
		// The unchecked cast expects callers to pass only elements that isElementInScope accepted,
		// as XMLPatternFilterWithScope does.
		Element e = (Element) element;
		String result = DOMUtils.evaluateXPathAsString("@name", e);
		return result;
	}

}
