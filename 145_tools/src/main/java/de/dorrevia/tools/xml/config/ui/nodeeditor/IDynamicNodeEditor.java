package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * 
 * Extended a INodeEditor for dynamic data.
 * 
 */
public interface IDynamicNodeEditor extends INodeEditor {
	/**
	 * Gets a provider that delivers functionality for handling dynamic data.
	 * 
	 * @return Dynamic data provider. Is <code>null</code>, if this node editor
	 *         can not process dynamic data.
	 */
	public INodeEditorDynamicDataProvider getDynamicDataProvider();

	/**
	 * The provider set here is what getDynamicDataProvider returns. A null there means the editor
	 * cannot process dynamic data.
	 */
	public void setDynamicDataProvider(INodeEditorDynamicDataProvider provider);



}
