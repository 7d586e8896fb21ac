package de.dorrevia.mtext.workbench.markingdesigner.preferences;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page of the marking designer. It shows only a
 * description and contributes no field editors.
 */

public class MarkingDesignerPreferencesPage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage
{
    public MarkingDesignerPreferencesPage()
    {
        setDescription(Messages.getString("MarkingDesignerPreferencesPage.CAPTION"));
    }
    
    /**
     * Left empty because this page contributes no field editors and shows only its description.
     */
    @Override
    protected void createFieldEditors()
    {
    }

    public void init(IWorkbench workbench)
    {
    }
    
}
