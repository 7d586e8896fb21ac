package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.util.extension.XMLEntryNamesAndValuesCache;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for {@link INodeEditor}.
 */
public class NodeEditorUtils {
	
	/**
	 * Resolve the entries from the given parameters.
	 * This can be a dynamic list from the xml or static data
	 * defined in the xsd.
	 * @param dynamicDataProvider the provider for dynamic data
	 * @param xpathExpression expression for dynamic data
	 * @param xpathName name of the selected data
	 * @param xpathValue value of the selected data
	 * @param staticParameters static parameter string
	 * @param parentStaticData allready given static data
	 * @return list of {@link NameValuePair}s for the resolved data
	 */
	public static List<NameValuePair> resolveEntryNamesAndValues(INodeEditorDynamicDataProvider dynamicDataProvider,
		String xpathExpression, String xpathName, String xpathValue,
		String staticParameters, List<NameValuePair> parentStaticData) {	
		
		// The result is dynamic entries, then static entries from the parameter string, then
		// parentStaticData. It is sorted at the end, so this order is not kept. Duplicates are
		// kept, and the list is never null but may be empty.
		List<NameValuePair> result = new ArrayList<NameValuePair>(64);
		// Dynamic list
		if (xpathExpression != null && xpathExpression.length() > 0) {
			// dynamicDataProvider is used only when a non-empty XPath expression is given, and the
			// expression is converted before it is resolved.
			String newXPathExpression = XMLEditorUtils.convertXPathExpression(xpathExpression);
			NameValuePair[] dynamicData = dynamicDataProvider.resolveXPath(newXPathExpression, xpathName, xpathValue);
			result.addAll(Arrays.asList(dynamicData));
		}
		// Static list
		NameValuePair[] staticData = null;
		if (staticParameters != null && staticParameters.length() > 0) {
			staticData = XMLEntryNamesAndValuesCache.getEntryNamesAndValues(staticParameters);
		}
		if (staticData != null && staticData.length > 0) {
			result.addAll(Arrays.asList(staticData));
		}
		if (parentStaticData != null) {
			result.addAll(parentStaticData);
		}
		
		// Sorting relies on the natural order of NameValuePair.
		Collections.sort(result);
		return result;
	}
}
