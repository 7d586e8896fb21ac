/*
 * A grid preference page that edits two settings of the plug-in's preference store: a required
 * integer maximum iteration count and a boolean that forces absolute model paths. The store is set
 * in the constructor and is also returned fresh from the plug-in by the getPreferenceStore
 * override, so the field editors always read and write that store.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MTextSourceEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage 
{
	private static final int MAX_ITERATION_COUNT_VALUE = 65000;

	private IntegerFieldEditor mMaxIterationCount;
	private BooleanFieldEditor mForceModelAbsolutePath;

	public MTextSourceEditorPreferencePage() {
		super(GRID);
		setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
		setDescription(Messages.getString("MTextSourceEditorPreferencePage.MTEXT_SOURCE_EDITOR_PREFERENCES_DESCRIPTION"));
	}

	public void init(IWorkbench workbench) {
		// nothing to do
	}

	protected void createFieldEditors() 
	{
		mMaxIterationCount = new IntegerFieldEditor("maxIterationCount", 
				Messages.getString("MTextSourceEditorPreferencePage.MAX_ITERATIONS"), getFieldEditorParent());
		// Valid inputs are 1 to 65000 inclusive. A value of 0 or 65001 marks the field invalid,
		// and with the next line an empty field does too.
		mMaxIterationCount.setValidRange(1, MAX_ITERATION_COUNT_VALUE);
		mMaxIterationCount.setEmptyStringAllowed(false);
		addField(mMaxIterationCount);

		mForceModelAbsolutePath = new BooleanFieldEditor("forceModelAbsolutePath", 
				Messages.getString("MTextSourceEditorPreferencePage.CONF_FORCE_MODEL_ABSOLUTE_PATH"), getFieldEditorParent());
		addField(mForceModelAbsolutePath);
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		// Always returns the plug-in's store, whatever store was set on the page.
		return CommonPlugin.getInstance().getPreferenceStore();
	}
}
