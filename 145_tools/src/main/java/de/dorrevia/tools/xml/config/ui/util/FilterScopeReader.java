/*
 * Reads a filter-scope definition from an element: name, label, image, tooltip, ref and
 * xpathValue. Through getAdapter it exposes one IScopeFilterHelper per reader. That helper puts a
 * tree item's element in scope when the element's GUI info has a filter scope with this reader's
 * key. It then computes the item's filter value with an XPath, preferring the element's own scope
 * over this one.
 */
package de.dorrevia.tools.xml.config.ui.util;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.ElementValuesReader;
import de.dorrevia.tools.util.IElementValuesReaderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.tree.IScopeFilterHelper;
import de.dorrevia.tools.xml.config.ui.tree.TreeViewerItem;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;
import de.dorrevia.tools.xml.text.TextResolverManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.w3c.dom.Element;

public class FilterScopeReader extends ElementValuesReader implements IAdaptable {
	/**
	 * Bridges a FilterScopeReader to the tree's scope filtering; it requires each TreeViewerItem's
	 * node to be an Element, since it casts without a check.
	 */
	private static class ScopeFilterHelperAdapter implements IScopeFilterHelper<TreeViewerItem> {
		private final FilterScopeReader mFilterScopeReader;

		public ScopeFilterHelperAdapter(FilterScopeReader filterScopeReader) {
			mFilterScopeReader = filterScopeReader;
		}
		
		public String getLabel() {
			return mFilterScopeReader.getLabel();
		}

		public String getName() {
			return mFilterScopeReader.getName();
		}
		
		/**
		 * In scope means the element's GUI info has a filter scope registered under the same key
		 * (the 'name' value) as this reader.
		 */
		public boolean isElementInScope(TreeViewerItem element) {
			Element elem = (Element)element.getNode();
			FilterScopeReader filterScopeReader = getElementFilterScopeReader(elem);
			boolean result = (filterScopeReader != null);
			return result;
		}

		public String getElementFilterValue(TreeViewerItem element) {
			Element elem = (Element)element.getNode();
			// filter value from the GUIInfo entity
			FilterScopeReader filterScopeReader = getElementFilterScopeReader(elem);
			String xpathValue = null;
			if (filterScopeReader != null) {
				// get the XPath expression to get the scope value from the element
				xpathValue = filterScopeReader.getXPathValue();
			}
			if (StringUtilities.isEmpty(xpathValue)) {
				xpathValue = mFilterScopeReader.getXPathValue();
			}
			String result;
			if (!StringUtilities.isEmpty(xpathValue)) {
				// determine the filter value by the given XPath expression
				result = DOMUtils.evaluateXPathAsString(xpathValue, elem);
			} else {
				// no XPath expression available
				result = null;
			}
			return result;
		}
		
		/**
		 * Returns null both when the element has no GUI info and when that info has no scope for
		 * the key.
		 */
		private FilterScopeReader getElementFilterScopeReader(Element element) {
			INodeGuiInfo nodeGuiInfo = XMLSchemaQueryUtil.getGUIInfo(element);
			if (nodeGuiInfo != null) {
				String key = mFilterScopeReader.getKey();
				FilterScopeReader filterScopeReader = nodeGuiInfo.getFilterScope(key);
				if (filterScopeReader != null) {
					return filterScopeReader;
				}
			}
			return null;
		}
	}
	
	public static class FilterScopeReaderFactory implements IElementValuesReaderFactory<FilterScopeReader> {
		private TextResolverManager mTextResolverManager;

		public FilterScopeReaderFactory(TextResolverManager textResolverManager) {
			mTextResolverManager = textResolverManager;
		}

		@Override
		public FilterScopeReader getElementValuesReader(Element element) {
			return new FilterScopeReader(element, mTextResolverManager);
		}
	}
	
	
	public static String NAME = "name";
	public static String LABEL = "label";
	public static String IMAGE = "image";
	public static String TOOLTIP = "tooltip";
	public static String REF = "ref";
	public static String XPATH_VALUE = "xpathValue";  
	public static String KEY = NAME;  

	/**
	 * The tooltip is the text of a child whose local name contains 'tooltip', which is looser than
	 * an exact name match.
	 */
	private static Map<String, String> mXPathValueMap = CollectionUtils.fillMap(new HashMap<String, String>(), 
			new NameValuePair(NAME, "@name"),
			new NameValuePair(LABEL, "@label"),
			new NameValuePair(IMAGE, "@image"),
			new NameValuePair(TOOLTIP, "./*[contains(local-name(),'tooltip')]/text()"),
			new NameValuePair(REF, "@ref"),
			new NameValuePair(XPATH_VALUE, "@xpathValue")
	);
	
	/**
	 * Created once per reader, so getAdapter returns the same helper object on every call.
	 */
	private final ScopeFilterHelperAdapter SCOPE_FILTER_HELPER_INSTANCE = new ScopeFilterHelperAdapter(this);

	public FilterScopeReader(Element element, TextResolverManager textResolverManager) {
		super(element, textResolverManager);
	}

	@Override
	public String getKeyValueName() {
		return KEY;
	}

	@Override
	protected Map<String, String> getXPathValueMap() {
		return mXPathValueMap;
	}

	public IScopeFilterHelper getScopeFilterHelperAdapter() {
		return SCOPE_FILTER_HELPER_INSTANCE;
	}
	
	public String getLabel() {
		return getSubNodeValue(LABEL);
	}

	public String getName() {
		return getSubNodeValue(NAME);
	}

	@Override
	public String getKey() {
		return getSubNodeValue(KEY);
	}
	
	public String getRef() {
		return getSubNodeValue(REF);
	}

	public String getXPathValue() {
		return getSubNodeValue(XPATH_VALUE);
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (IScopeFilterHelper.class.equals(adapter)) {
			return getScopeFilterHelperAdapter();
		}
		return null;
	}
	
}
