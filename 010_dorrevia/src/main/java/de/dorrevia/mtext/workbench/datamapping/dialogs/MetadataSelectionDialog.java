/*
 * Shows a data model as an element tree selection dialog. setMetadataNode wraps a root node in a
 * DataModelInput, sets it as the dialog input and also passes it straight to the content provider.
 * The tree opens with two levels expanded.
 */
package de.dorrevia.mtext.workbench.datamapping.dialogs;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelInput;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class MetadataSelectionDialog extends ElementTreeSelectionDialog
{

    private ITreeContentProvider mContentProvider;

    public MetadataSelectionDialog(Shell parent, ILabelProvider labelProvider, ITreeContentProvider contentProvider)
    {
        super(parent, labelProvider, contentProvider);

        // Kept so setMetadataNode can notify this provider directly.
        mContentProvider = contentProvider;
    }

    @Override
    protected TreeViewer createTreeViewer(Composite parent)
    {
        TreeViewer treeViewer = super.createTreeViewer(parent);
        // Expands the first two levels as soon as the viewer has been created.
        getTreeViewer().expandToLevel(2);

        return treeViewer;
    }

    public void setMetadataNode(DataModelNode root)
    {
        DataModelInput datamodelInput;

        datamodelInput = new DataModelInput(root);
        setInput(datamodelInput);

        // The provider receives the new input with a null viewer and a null old input, so it knows
        // the input without waiting for a tree viewer.
        mContentProvider.inputChanged(null, null, datamodelInput);
    }
}
