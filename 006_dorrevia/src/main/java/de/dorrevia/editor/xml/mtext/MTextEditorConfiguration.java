/*
 * Configures the XML multi-page editor so its node editor hint control is hidden.
 */
package de.dorrevia.editor.xml.mtext;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditorConfiguration;

public class MTextEditorConfiguration extends XMLMultiPageEditorConfiguration {
	public boolean isShowNodeEditorHintControl() {
		return false;
	}
}
