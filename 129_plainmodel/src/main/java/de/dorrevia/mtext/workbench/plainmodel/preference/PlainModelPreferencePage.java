/*
 * Preference page that hands its key and a localized title to its base page. It reads and writes
 * that key in the plain model plugin's preference store, which is where the new-model wizard reads
 * the initial file contents.
 */
package de.dorrevia.mtext.workbench.plainmodel.preference;

import de.dorrevia.mtext.workbench.modeldesigner.preference.AbstractModelContentPreferencePage;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The preferences page for the MTEXT plain model editor.
 */
public class PlainModelPreferencePage extends AbstractModelContentPreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Key shared with PreferenceInitializer, which sets its default, and with NewPlainModelWizard,
	 * which reads it.
	 */
	public static final String NEW_PLAIN_MODEL_CONTENTS = "newPlainModelContents";
	
	/**
	 * Creates a new {@link PlainModelPreferencePage} instance.
	 */
	public PlainModelPreferencePage() {
		super(NEW_PLAIN_MODEL_CONTENTS, 
			Messages.getString("PlainModelPreferencePage_NewPlainModelContentTitle"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return PlainModelPlugin.getDefault().getPreferenceStore();
	}
}
