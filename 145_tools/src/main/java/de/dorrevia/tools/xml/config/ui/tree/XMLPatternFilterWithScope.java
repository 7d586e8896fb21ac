/*
 * Pattern filter that decides visibility from in-scope elements once a scope helper is set. An
 * in-scope element whose filter value fails the words makes isParentMatch false for itself and
 * every node below it; isParentMatch is true for all other nodes. With no helper, the inherited
 * matching applies. Scope outcomes are cached per element and mirrored into the leaf-match cache;
 * clearCaches empties both, and setting a helper calls it.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.ui.dialogs.PatternFilterEx;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Node;

public class XMLPatternFilterWithScope extends PatternFilterEx {

	/**
	 * Keyed by the element object. A missing entry means the element has not been tested since the
	 * last clearCaches.
	 */
	private Map<Object, FilteredElementInScope2Enum> mElementVisibleInScopeCache = new HashMap<Object, FilteredElementInScope2Enum>(997);

	@Override
	protected boolean doIsLeafMatch(Viewer viewer, Object element) {
		// In scope mode no element matches as a leaf by its text, so visibility is settled in
		// isParentMatch.
		if (mScopeFilterHelper != null) {
			return false;
		}
		boolean result = super.doIsLeafMatch(viewer, element);
		return result;
	}
	
	@Override
	protected boolean isParentMatch(Viewer viewer, Object element) {
		Boolean result = null;
		if (mScopeFilterHelper != null) {
			// Check if this element is invisible in Scope
			boolean elementInvisibleInScope = isElementInvisibleInScope(viewer, element);
			if (elementInvisibleInScope) {
				// element is Scope invisible
				result = Boolean.FALSE; // = false
			}
			else {
				// Check if any parent element is Scope invisible
				boolean anyParentElementInvisibleInScope = isAnyParentElementInvisibleInScope(viewer, element);
				if (anyParentElementInvisibleInScope) {
					result = Boolean.FALSE; // = false
				}
				else {
					// Element + all parent elements are Scope + filter visible 
					result = Boolean.TRUE; // = true 
				}
			}
		}
		if (result == null) {
			// no scope filter set
			result = super.isParentMatch(viewer, element);
		}
		return result.booleanValue();
	}

	protected boolean isAnyParentElementInvisibleInScope(Viewer viewer, Object element) {
		boolean result = false;
		if (element instanceof Node) {
			Node node = (Node) element;
			Node parentNode = DOMUtils.getParentNode(node);
			// Climbs until null or the document node, stopping at the first invisible ancestor.
			while (!result && parentNode != null && parentNode.getNodeType() != Node.DOCUMENT_NODE) {
				result = isElementInvisibleInScope(viewer, parentNode);
				parentNode = DOMUtils.getParentNode(parentNode);
			}
		}
		return result;
	}
	
	protected boolean isElementInvisibleInScope(Viewer viewer, Object element) {
		FilteredElementInScope2Enum elementInScope2Enum;
		
		if (mScopeFilterHelper == null) {
			return false;
		}
		elementInScope2Enum = mElementVisibleInScopeCache.get(element);
		if (elementInScope2Enum != null) {
			boolean result = FilteredElementInScope2Enum.INVISIBLE.equals(elementInScope2Enum);
			return result;
		}
		boolean result;
		
		if (mScopeFilterHelper != null) {
			boolean elementInScope = mScopeFilterHelper.isElementInScope(element);
			if (elementInScope) {
				String elementFilterValue = mScopeFilterHelper.getElementFilterValue(element);
				if (elementFilterValue == null) {
					// When the helper returns null, the filter value falls back to the text the
					// viewer shows for the element.
					elementFilterValue = getViewerLabelText(viewer, element);
				}
				boolean wordMatches = wordMatches(elementFilterValue);
				if (wordMatches) {
					elementInScope2Enum = FilteredElementInScope2Enum.VISIBLE;
					result = false;
				}
				else {
					elementInScope2Enum = FilteredElementInScope2Enum.INVISIBLE;
					result = true;
				}
			} else {
				elementInScope2Enum = FilteredElementInScope2Enum.NOT_IN_FILTER;
				result = false;
			}
			// Both caches are filled, and the leaf-match cache is true only for VISIBLE, so later
			// calls skip the helper.
			mElementVisibleInScopeCache.put(element, elementInScope2Enum);
			// cache result
			setLeafMatchCache(element, FilteredElementInScope2Enum.VISIBLE.equals(elementInScope2Enum));
		} else {
			result = false;
		}
		return result;
	}

	protected void setVisibilitySubTree(Viewer viewer, Object element, boolean childrenVisibility) {
		Object[] children = getChildren(viewer, element);
		for (Object object : children) {
			setElementVisibleCache(object, childrenVisibility);
			setLeafMatchCache(object, false);
			setVisibilitySubTree(viewer, object, childrenVisibility);
		}
	}

	@Override
	protected void clearCaches() {
		super.clearCaches();
		// Scope outcomes depend on the helper and the filter words, so they are dropped as well.
		mElementVisibleInScopeCache.clear();
	}

	/**
	 * Null means full-text mode, with no scope.
	 */
	private IScopeFilterHelper mScopeFilterHelper;

	public IScopeFilterHelper getScopeFilterHelper() {
		return mScopeFilterHelper;
	}

	public void setScopeFilterHelper(IScopeFilterHelper scopeFilterHelper) {
		this.mScopeFilterHelper = scopeFilterHelper;
		clearCaches();
	}

	
}
