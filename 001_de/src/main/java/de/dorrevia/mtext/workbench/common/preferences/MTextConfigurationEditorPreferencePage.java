/*
 * Shows four checkboxes that edit boolean keys in the common plugin's preference store: formatting
 * on save, formatting on new element, and sorting attributes on save and on new element. The
 * constructor points the page at that store and sets the description. createFieldEditors then
 * builds one BooleanFieldEditor per key and hands each to addField. From then on
 * FieldEditorPreferencePage loads, stores and restores the values.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This is the preference page for the MTextConfigurationEditor.
 */
public class MTextConfigurationEditorPreferencePage
extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    private BooleanFieldEditor mFormatOnSave;
    private BooleanFieldEditor mFormatOnNewElement;
    private BooleanFieldEditor mSortAttributesOnSave;

    public MTextConfigurationEditorPreferencePage() {
        // GRID makes the page lay the editors out in a grid whose column count follows the editors
        // it holds.
        super(FieldEditorPreferencePage.GRID);
        // The store has to be in place before createFieldEditors runs, because the field editors
        // read and write the page's store.
        setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
        setDescription(Messages.getString("MTextConfigurationEditorPreferencePage.MTEXT_CONFIGURATION_EDITOR_PREFERENCES_DESCRIPTION")); //$NON-NLS-1$
    }

    /**
     * Nothing to do here, since the store and the description are already set in the constructor.
     */
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void createFieldEditors() {
        // Each editor takes its key from PreferenceConstants and its parent from
        // getFieldEditorParent. addField registers it, so the page loads its value when the page
        // is created and writes it back on OK or Apply.
        mFormatOnSave = new BooleanFieldEditor(PreferenceConstants.CONF_FORMAT_ON_SAVE,
                Messages.getString("MTextConfigurationEditorPreferencePage.CONF_FORMAT_ON_SAVE"), getFieldEditorParent()); //$NON-NLS-1$
        addField(mFormatOnSave);
        mFormatOnNewElement = new BooleanFieldEditor(PreferenceConstants.CONF_FORMAT_ON_CREATE_NEW_ELEMENT,
                Messages.getString("MTextConfigurationEditorPreferencePage.CONF_FORMAT_ON_CREATE_NEW_ELEMENT"), getFieldEditorParent()); //$NON-NLS-1$
        addField(mFormatOnNewElement);
        mSortAttributesOnSave = new BooleanFieldEditor(PreferenceConstants.CONF_SORT_ATTRIBUTES_ON_SAVE,
                Messages.getString("MTextConfigurationEditorPreferencePage.CONF_SORT_ATTRIBUTES_ON_SAVE"), getFieldEditorParent()); //$NON-NLS-1$
        addField(mSortAttributesOnSave);
        mSortAttributesOnSave = new BooleanFieldEditor(PreferenceConstants.CONF_SORT_ATTRIBUTES_ON_CREATE_NEW_ELEMENT,
                Messages.getString("MTextConfigurationEditorPreferencePage.CONF_SORT_ATTRIBUTES_ON_CREATE_NEW_ELEMENT"), getFieldEditorParent()); //$NON-NLS-1$
        addField(mSortAttributesOnSave);
    }
    
    @Override
    public IPreferenceStore getPreferenceStore() {
    	// Returns the plugin store each time instead of the field set in the constructor. The page
    	// and its editors therefore use that store even if setPreferenceStore is later given
    	// another one.
    	return CommonPlugin.getInstance().getPreferenceStore();
	}
}
