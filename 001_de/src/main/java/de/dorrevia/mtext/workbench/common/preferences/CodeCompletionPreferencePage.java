/*
 * A workbench preference page in grid layout with two checkboxes bound to the common plugin's
 * preference store under the keys showDeprecatedCommands and autoInsertSingle. The page
 * description and both labels come from Messages lookups.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for completion assistant options.
 */
public class CodeCompletionPreferencePage extends FieldEditorPreferencePage implements
    IWorkbenchPreferencePage {

    public CodeCompletionPreferencePage() {
        super(GRID);
        // The store is set in the constructor, so it is already in place when the field editors
        // are created and loaded.
        setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
        setDescription(Messages.getString("CodeCompletionPreferencePage.CONTENT_ASSIST_PREFERENCES_DESCRIPTION")); //$NON-NLS-1$
    }

    @Override
    public void createFieldEditors() {
        Composite composite = getFieldEditorParent();

        // Both editors share the field editor parent, so the GRID style lays them out in its
        // columns.
        addField(new BooleanFieldEditor("showDeprecatedCommands", //$NON-NLS-1$
            Messages
                .getString("CodeCompletionPreferencePage.SHOW_DEPRECATED"), //$NON-NLS-1$
            composite));
        addField(new BooleanFieldEditor(
            "autoInsertSingle", //$NON-NLS-1$
            Messages
                .getString("CodeCompletionPreferencePage.AUTOINSERT_SINGLE_PROPOSALS"), //$NON-NLS-1$
            composite));

    }

    /**
     * No workbench-specific setup is needed, because the constructor has already assigned the
     * store.
     */
    public void init(IWorkbench workbench) {
    }

}
