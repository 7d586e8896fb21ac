package de.dorrevia.mtext.workbench.controlcenter.editor;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditorConfiguration;

/**
 * The EditorConfiguration for the ServerConfigurationEditor decreases the available
 * functionality of the parent class.
 * @see ServerConfigurationEditor
 * 
 */
public class ServerConfigurationEditorConfiguration extends
		XMLMultiPageEditorConfiguration {

	/**
	 * @see de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditorConfiguration#isShowTreePane()
	 */
	public boolean isShowTreePane() {
		// Hides the tree pane.
		return false;
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditorConfiguration#isShowNodeEditorHintControl()
	 * @see de.dorrevia.tools.xml.config.ui.viewManagement.IXMLNodeEditor#getHintControl()
	 */
	public boolean isShowNodeEditorHintControl() {
		// Hides the hint control of the node editors.
		return false;
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditorConfiguration#isExpandableGeneralSection()
	 */
	public boolean isExpandableGeneralSection() {
		// Keeps the general section from being collapsed or expanded.
		return false;
	}
}
