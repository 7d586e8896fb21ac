/*
 * Sets the default for the new plain model contents preference: a .DSC line, a .MODEL type=PLAIN
 * line, a .PAR line and a localized description line.
 */
package de.dorrevia.mtext.workbench.plainmodel.preference;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Eclipse preference initializer for the {@link PlainModelPlugin}.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	/**
	 * {@inheritDoc}
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore preferences = PlainModelPlugin.getDefault().getPreferenceStore();
		
		// Every line, the last one included, ends with this separator, so the default text is four
		// terminated lines.
		String crlf = Constants.getSystemLineSeparator();
		StringBuilder content = new StringBuilder(".DSC");
		content.append(crlf);
		content.append(".MODEL type=PLAIN");
		content.append(crlf);
		content.append(".PAR");
		content.append(crlf);
		content.append(Messages.getString("NewPlainModelWizard.DESCRIPTION"));
		content.append(crlf);
		
		// This only sets the default, so a value the user saved on the preference page takes
		// precedence.
		preferences.setDefault(PlainModelPreferencePage.NEW_PLAIN_MODEL_CONTENTS, content.toString());
	}
}
