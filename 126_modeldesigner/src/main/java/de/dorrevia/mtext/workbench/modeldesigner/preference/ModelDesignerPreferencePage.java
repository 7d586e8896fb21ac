/*
 * Shows a preference page that carries only a localized description. It adds no field editors, so
 * it reads and stores no values.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ModelDesignerPreferencePage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage
{

    public ModelDesignerPreferencePage()
    {
        setDescription(Messages.getString("ModelDesignerPreferencePage.ModelDesignerPrefsTitle"));
    }

    public void init(final IWorkbench workbench)
    {
    }

    @Override
    protected void createFieldEditors()
    {
    }

}
