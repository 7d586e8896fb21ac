/*
 * Feeds a virtual TreeViewer on demand. The viewer calls updateChildCount and updateElement only
 * for the rows it needs, and both fetch the full child list again from the inherited getChildren.
 * updateElement places one child and at once sets that child's own count, so the viewer knows
 * whether the child can expand.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;

public class FolderViewLazyContentProvider
        extends FolderViewContentProvider
        implements ILazyTreeContentProvider, ITreeContentProvider
{

    private TreeViewer mTreeViewer;

    public FolderViewLazyContentProvider(TreeViewer treeViewer, IActivationServerProvider activationServerProvider, boolean showProjects, boolean showContentHub)
    {
        super(activationServerProvider, showProjects, showContentHub);
        mTreeViewer = treeViewer;
    }

    public void updateChildCount(Object element, int currentChildCount)
    {
        Object[] children = getChildren(element);
        mTreeViewer.setChildCount(element, children.length);
    }

    public void updateElement(Object parent, int index)
    {
        Object[] children = getChildren(parent);
        // The index must be below the current number of children, or the array access fails.
        Object child = children[index];
        mTreeViewer.replace(parent, index, child);

        Object[] subChildren = getChildren(child);
        updateChildCount(child, subChildren.length);
    }
}
