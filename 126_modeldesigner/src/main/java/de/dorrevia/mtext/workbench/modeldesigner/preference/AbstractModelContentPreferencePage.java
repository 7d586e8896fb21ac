/*
 * Provides a preference page with one source-code editor field, bound to a preference key the
 * subclass passes in and kept in the model designer plugin's preference store. Subclasses choose
 * only the key and the label text.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

import de.dorrevia.mtext.workbench.common.editor.SourceCodeFieldEditor;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class AbstractModelContentPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage
{

    private SourceCodeFieldEditor mDefaultTextField;

    private final String mPreferenceKey;

    private final String mDescription;

    public AbstractModelContentPreferencePage(final String preferenceKey, final String description)
    {
        mPreferenceKey = preferenceKey;
        mDescription = description;
    }

    public void init(final IWorkbench workbench)
    {
    }

    public void createFieldEditors()
    {
        Composite parent = getFieldEditorParent();

        // Created here because the field-editor parent exists only once the page builds its
        // controls.
        mDefaultTextField = new SourceCodeFieldEditor(mPreferenceKey, mDescription, parent);

        addField(mDefaultTextField);

        // Assumes the parent already carries GridData layout data. Setting it to fill and grab
        // vertical space lets the editor take the page's full height.
        final GridData gd = (GridData) parent.getLayoutData();
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        parent.setLayoutData(gd);
    }

    @Override
    protected IPreferenceStore doGetPreferenceStore()
    {
        return ModelDesignerPlugin.getDefault().getPreferenceStore();
    }

}
