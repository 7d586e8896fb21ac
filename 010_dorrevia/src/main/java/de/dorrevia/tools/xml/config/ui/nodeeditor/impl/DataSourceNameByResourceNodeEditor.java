/*
 * String node editor that, whenever another editor's value changes, replaces its own value with
 * that new value's file name without extension and redisplays it.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.util.FileUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;

import java.beans.PropertyChangeEvent;

public class DataSourceNameByResourceNodeEditor extends StringNodeEditor {

	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent evt) {
		super.onChangeAnotherEditorValue(nodeEditorSettings, evt);
		String newValue = (String) evt.getNewValue();
		String value = FileUtils.extractFilenameWithoutExt(newValue);
		// Runs after the super call, so the derived name overrides whatever the base handling set.
		getValueProvider().setValue(value);
		refreshValue();
	}
}
