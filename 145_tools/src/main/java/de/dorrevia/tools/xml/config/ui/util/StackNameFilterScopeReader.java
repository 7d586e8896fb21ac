/*
 * Wraps a filter-scope element and reports 'name' as its key value name. Its XPath map is empty,
 * so no value name is paired with an XPath expression.
 */
package de.dorrevia.tools.xml.config.ui.util;

import de.dorrevia.tools.util.ElementValuesReader;
import de.dorrevia.tools.xml.text.TextResolverManager;

import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Element;

public class StackNameFilterScopeReader extends ElementValuesReader {
	
	public static String KEY = "name";
	public static String XPATH = "xpath";
	
	/*************************************************************************************
	******* constructors **********************************************************************
	************************************************************************************/
	public StackNameFilterScopeReader(Element element, TextResolverManager textResolverManager) {
		super(element, textResolverManager);
	}
	
	public String getKeyValueName() {
		return KEY;
	}

	@Override
	protected Map<String, String> getXPathValueMap() {
		// Empty and immutable, so no value name has an expression, 'name' included.
		return Collections.emptyMap();
	}
	
}
