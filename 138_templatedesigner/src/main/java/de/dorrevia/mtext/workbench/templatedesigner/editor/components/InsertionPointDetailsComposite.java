/*
 * Shows and edits which rules file an insertion point refers to. doLoad keeps the selected object
 * and puts its resource name into a file selection entry limited to ".mipr" files. When the
 * selection changes, the chosen name is written back to that same object and a property change is
 * fired.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.InsertionPointObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class InsertionPointDetailsComposite extends AbstractEditorComposite
        implements FileSelectionChangeListener
{
    private FileSelectionEntry mFileSelectionComposite;
    private InsertionPointObject mInsertionPointObject;

    public InsertionPointDetailsComposite(Composite parent,
            TemplateDesignerContentEditor editor)
    {
        super(parent, editor);
    }

    @Override
    protected void createContent()
    {
        String label = Messages.getString("LabelRulesFile");
        mFileSelectionComposite = new FileSelectionEntry(this, SWT.NULL, mFormToolkit, label,
                null, ".mipr")
        {
            @Override
            protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
            {
                // Limits the file dialog to the edited file's project and to insertion-point rules
                // resources. getEditedFile is read each time the filter is created, not when the
                // entry is built.
                return new ResourceTypeFileDialogFilter(InsertionPointDetailsComposite.this.getEditedFile().getProject(),
                        WorkbenchResourceType.INSERTION_POINT_RULES);
            }
        };
        // Registering this composite as the listener sends every selection change in the entry to
        // fileSelectionChanged.
        mFileSelectionComposite.setFileSelectionChangeListener(this);
    }
    @Override
    protected void doLoad(AbstractDesignerObject object)
    {
        mInsertionPointObject = (InsertionPointObject) object;
        
        mFileSelectionComposite.setDefaultEditValue(mInsertionPointObject.getResourceName());
    }

    public void fileSelectionChanged(boolean fromDialog)
    {
        String selectedFileName = mFileSelectionComposite.getSelectedFileName();
        // Requires doLoad to have run first, because mInsertionPointObject is assigned only there.
        // The fromDialog flag is ignored, so typed names and names picked in the dialog are
        // written back the same way.
        mInsertionPointObject.setResourceName(selectedFileName);
        
        fireObjectPropertyChange();
    }

    @Override
    protected int getColumns()
    {
        return 2;
    }
}
