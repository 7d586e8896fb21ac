package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.beans.PropertyChangeEvent;

/**
 * Occurrence combo whose entry "job" cannot be selected while the sibling "type" is "tle".
 */
public class AfpRendererMetadataOccurenceComboNodeEditor extends ComboNodeEditor {
	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);
		Object type = event.getNewValue();
		String occurence = getValue();
		// When the type switches to "tle", a current "job" value is cleared because that entry
		// becomes disabled. refreshControlEntries then re-evaluates isEnabledEntry.
		if ("tle".equals(type) && "job".equals(occurence)) {
			setValue("");
		}
		refreshControlEntries();
	}

	/**
	 * Returns if entry is enabled. The entry "job" is disabled if the type is "tle".
	 * @param index index of the entry.
	 * @return <code>true</code> if entry to given index is enabled and can be selected.
	 */
	protected boolean isEnabledEntry(int index) {
		String masterNodeValue = getDynamicDataProvider().getNodeEditorValue("type");
		if ("tle".equals(masterNodeValue)) {
			NameValuePair entry = getEntry(index);
			String value = entry.getValue();
			return !"job".equals(value);
		} else {
			return true;
		}
	}
}
