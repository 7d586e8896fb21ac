/*
 * Preference page with one source-code field editor bound to the new text frame contents key. The
 * page reads and writes it through the forms plug-in's preference store returned by
 * doGetPreferenceStore, the same store PreferenceInitializer fills with defaults.
 */
package de.dorrevia.mtext.workbench.forms.preferences;

import de.dorrevia.mtext.workbench.common.editor.SourceCodeFieldEditor;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page used to specify information regarding newly created text frames.
 *
 */
public class TextFramePreferencePage extends 
		FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private SourceCodeFieldEditor mDefaultTextField;
	
	public void init(IWorkbench workbench) {
	}

	/**
	 * Create the field editors.
	 */
	public void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		
		mDefaultTextField = new SourceCodeFieldEditor(
				PreferenceConstants.NEW_TEXT_FRAME_CONTENTS,
				Messages.getString("TextFramePreferencePage.CAPTION"),
				parent);
		addField(mDefaultTextField);
		
		// The cast requires the parent to already carry GridData. Setting FILL and grabbing excess
		// vertical space lets the multi-line editor grow with the page height.
		GridData gd = (GridData) parent.getLayoutData();
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		parent.setLayoutData(gd);
	}
	
    protected IPreferenceStore doGetPreferenceStore()
    {
    	return FormsEditorPlugin.getDefault().getPreferenceStore();
    }
}
