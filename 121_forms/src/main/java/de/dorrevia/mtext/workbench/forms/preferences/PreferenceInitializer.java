/*
 * Registers default values for the forms preference keys in the plug-in's preference store. A new
 * text frame starts with a font line, a paragraph style line and a localized placeholder text.
 * Adapting height to font size is off.
 */
package de.dorrevia.mtext.workbench.forms.preferences;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore preferences = FormsEditorPlugin.getDefault().getPreferenceStore();
		
		preferences.setDefault(PreferenceConstants.NEW_TEXT_FRAME_CONTENTS, 
				".FON SANS,12,ON\n" +
				".PAR Style=default\n" + 
				Messages.getString("PreferenceInitializer.EMPTY_FRAME_TEXT"));
		
		preferences.setDefault(PreferenceConstants.ADAPT_TO_FONT_SIZE, false);
	}

}
