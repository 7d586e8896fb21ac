/*
 * Pattern filter that also lets a DOM element match when the filter words match any label among
 * the node editor settings that its schema allows.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.tools.xml.config.ui.dialogs.PatternFilterEx;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Element;

public class XMLPatternFilter extends PatternFilterEx {

	@Override
	protected boolean doIsLeafMatch(Viewer viewer, Object element) {
		boolean leafMatch = super.doIsLeafMatch(viewer, element);
		// The schema lookup runs only when the inherited match fails, and it stops at the first
		// matching label.
		if (!leafMatch && element instanceof Element) {
			Element domElement = (Element) element;
			INodeEditorPageSettings availableContentsForElement = XMLSchemaQueryUtil.getAvailableContentsForElement(domElement);
			List<INodeEditorSettings> nodeEditorSettings = availableContentsForElement.getNodeEditorSettings();
			for(INodeEditorSettings nodeEditorSettingsItem : nodeEditorSettings) {
				String labelText = nodeEditorSettingsItem.getLabelText();
				boolean wordMatches = wordMatches(labelText);
				if (wordMatches) {
					leafMatch = wordMatches;
					break;
				}
			}
		}
		return leafMatch;
	}
	
	protected void setVisibilitySubTree(Viewer viewer, Object element, boolean childrenVisibility) {
		// Recursively gives every descendant the same visibility and resets its leaf-match cache
		// to false, so the recursion goes as deep as the subtree.
		Object[] children = getChildren(viewer, element);
		for (Object object : children) {
			setElementVisibleCache(object, childrenVisibility);
			setLeafMatchCache(object, false);
			setVisibilitySubTree(viewer, object, childrenVisibility);
		}
	}

}
