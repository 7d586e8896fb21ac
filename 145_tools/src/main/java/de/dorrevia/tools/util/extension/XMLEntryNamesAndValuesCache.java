/*
 * Resolves a list of name/value pairs for an id in four steps. It finds the configuration element
 * with that id at the xmlEntryNamesAndValues extension point and loads the XML file at its
 * xml-location. It then runs its xpath-query, name-query and value-query attributes against that
 * file. The resulting array is kept per id in a static map. getEntryNamesAndValues reads the map
 * first, and resolveEntryNamesAndValues runs only on a miss and stores its own result.
 */
package de.dorrevia.tools.util.extension;

import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.tools.util.DOMUtilsUI;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public class XMLEntryNamesAndValuesCache {

	private static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.xmlEntryNamesAndValues"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_PARAM_NAME_ID = "id"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_PARAM_NAME_XML_LOCATION = "xml-location"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_PARAM_NAME_XPATH_QUERY = "xpath-query"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_PARAM_NAME_NAME_QUERY = "name-query"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_PARAM_NAME_VALUE_QUERY = "value-query"; //$NON-NLS-1$

	private static Map<String, NameValuePair[]> mEntryNamesAndValuesMap = new HashMap<String, NameValuePair[]>();

	/**
	 * A miss is detected by a null map value. If a stored value were null, that id would be
	 * resolved again on every call.
	 */
	public static NameValuePair[] getEntryNamesAndValues(String aExtensionPointXMLEntryNamesAndValuesId) {
		NameValuePair[] retval = mEntryNamesAndValuesMap.get(aExtensionPointXMLEntryNamesAndValuesId);
		if (retval == null) {
			retval = resolveEntryNamesAndValues(aExtensionPointXMLEntryNamesAndValuesId);
		}
		return retval;
	}

	private static NameValuePair[] resolveEntryNamesAndValues(String aExtensionPointXMLEntryNamesAndValuesId) {
		IConfigurationElement element = ExtensionPointUtils.getConfigurationElementByElementId(EXTENSION_POINT_ID, EXTENSION_POINT_PARAM_NAME_ID, aExtensionPointXMLEntryNamesAndValuesId);
		URL url = ExtensionPointUtils.getURLByElement(element, EXTENSION_POINT_PARAM_NAME_XML_LOCATION);
		String xpathQuery = element.getAttribute(EXTENSION_POINT_PARAM_NAME_XPATH_QUERY);
		String xpathNameQuery = element.getAttribute(EXTENSION_POINT_PARAM_NAME_NAME_QUERY);
		String xpathValueQuery = element.getAttribute(EXTENSION_POINT_PARAM_NAME_VALUE_QUERY);
		NameValuePair[] resolveXPathEntryNamesAndValues;
		// Every exception from the XPath evaluation is rethrown unchecked. Because the map is
		// written only after this block, a failed id is not cached, and the next call tries again.
		try {
			resolveXPathEntryNamesAndValues = DOMUtilsUI.resolveXPathEntryNamesAndValues(url, xpathQuery, xpathNameQuery, xpathValueQuery);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Only a successful result reaches the cache, and it replaces any earlier entry for the
		// same id.
		mEntryNamesAndValuesMap.put(aExtensionPointXMLEntryNamesAndValuesId, resolveXPathEntryNamesAndValues);
		return resolveXPathEntryNamesAndValues;
	}
}
