/*
 * Preference page holding a single checkbox for the adapt-to-font-size key, which controls whether
 * objects' height follows a change of text font size. Values are loaded and saved through the
 * forms plug-in's preference store from doGetPreferenceStore, where the default is false.
 */
package de.dorrevia.mtext.workbench.forms.preferences;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TextObjectsPreferencePage extends FieldEditorPreferencePage 
										implements IWorkbenchPreferencePage {

	private BooleanFieldEditor mAutoAdaptToFontSizeEditor;
	
	public TextObjectsPreferencePage() {
		// The description is set in the constructor so it is in place before the page builds its
		// controls.
		setDescription(Messages.getString("TextObjectsPreferencePage.TextObjectsPrefsTitle"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {
		// The field must be registered with addField so that the page loads, stores and resets its
		// value together with the others.
		mAutoAdaptToFontSizeEditor = new BooleanFieldEditor(PreferenceConstants.ADAPT_TO_FONT_SIZE,
				Messages.getString("TextObjectsPreferencePage.ADAPT_OBJECTS_HEIGHT_TO_FONT_SIZE"),
				getFieldEditorParent());
		addField(mAutoAdaptToFontSizeEditor);
		
	}
	
    protected IPreferenceStore doGetPreferenceStore()
    {
    	return FormsEditorPlugin.getDefault().getPreferenceStore();
    }
}
