package de.dorrevia.tools.xml.config.ui.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.INodeDeclaration;

import java.util.List;
import java.util.Map;

/**
 * Interface to get node editor settings and valueProvider from node pages.
 * 
 *
 */
public interface INodeEditorPageSettings {
	/**
	 * The element type is Comparable, so callers can sort this list with Collections.sort.
	 */
	public List<INodeEditorSettings> getNodeEditorSettings();
	
	/**
	 * get getNodeValueProviderMap
	 * 
	 * @return Map 
	 */
	public Map<INodeDeclaration, NodeValueProvider> getNodeValueProviderMap();
}
