/*
 * Value holder for a node editor page: the list of per-node editor settings and a map from each
 * node declaration to its NodeValueProvider. Both are stored as given and returned as the same
 * objects, so changes made through the getters are seen by every holder.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.model.INodeDeclaration;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Implementation of the <code>INodeEditorPageSettings</code> interface.
 * </p>
 */
public class NodeEditorPageSettings implements INodeEditorPageSettings {

	private List<INodeEditorSettings> mNodeEditorSettings;

	private Map<INodeDeclaration, NodeValueProvider> mNodeValueProviderMap;

	public NodeEditorPageSettings(List<INodeEditorSettings> aNodeEditorSettings,
			Map<INodeDeclaration, NodeValueProvider> aNodeValueProviderMap) {
		mNodeEditorSettings = aNodeEditorSettings;
		mNodeValueProviderMap = aNodeValueProviderMap;
	}

	public List<INodeEditorSettings> getNodeEditorSettings() {
		return mNodeEditorSettings;
	}

	public Map<INodeDeclaration, NodeValueProvider> getNodeValueProviderMap() {
		return mNodeValueProviderMap;
	}
}
