/*
 * Extends the file-dialog descriptor so that its editor is a ParentLayoutFileDialogCellEditor.
 * That editor receives the inherited path settings together with the ParentLayoutFileFilter given
 * at construction.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutFileDialogCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutFileFilter;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class LayoutDesignerFileDialogPropertyDescriptor extends FileDialogPropertyDescriptor {

    private ParentLayoutFileFilter mFilter = null;

    public LayoutDesignerFileDialogPropertyDescriptor(Object id, String displayName, boolean isDefault, WorkbenchResourceType[] allowedWorkbenchResourceTypes,
            boolean mTextFormattPath, boolean resourceFileName, boolean allowRelativePath, ParentLayoutFileFilter filter) {
        super(id, displayName, isDefault, allowedWorkbenchResourceTypes, mTextFormattPath, resourceFileName, allowRelativePath);
        // The filter may be null; it is handed to the editor as it is.
        mFilter = filter;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        // The inherited protected fields hold the values passed to the super constructor.
        ParentLayoutFileDialogCellEditor editor = new ParentLayoutFileDialogCellEditor(parent, mAllowedWorkbenchResourceTypes, mUseMTextFormattPath, mResourceFileName, mAllowRelativePath,
                mFilter);
        // A validator set on the descriptor, such as the ParentLayoutValidator from
        // ParentFilePropertyDescriptorFactory, is passed on to each new editor so that entered
        // paths are checked.
        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }
        return editor;
    }

}
