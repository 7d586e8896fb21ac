package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.workbench.common.dnd.RunLocalObjectTransfer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Drag and drop for the model tree page: folders are moved or copied within the folder tree,
 * models are moved or copied from the model table to another folder or reordered within the
 * table, and workspace files are dropped onto a folder or into the table. Accepted drops are
 * handed to the {@link IModelTreeDNDResultListener}, which carries them out.
 */
public class ModelTreeDND
{
    /** Insert modes handed to the listener. */
    private static final int INSERT_ON = 1;
    private static final int INSERT_BEFORE = 2;
    private static final int INSERT_AFTER = 4;

    private final TreeViewer mTreeViewer;

    private final TreeViewer mTableViewer;

    private final IModelTreeDNDResultListener mListener;

    /** Viewer the running drag started in, or null while no drag of ours runs. */
    private TreeViewer mDragSourceViewer;

    /**
     * @param treeViewer folder tree
     * @param tableViewer model table of the selected folder
     * @param listener carries out the accepted drops
     */
    public ModelTreeDND(TreeViewer treeViewer, TreeViewer tableViewer, IModelTreeDNDResultListener listener)
    {
        mTreeViewer = treeViewer;
        mTableViewer = tableViewer;
        mListener = listener;
        initDND(treeViewer);
        initDND(tableViewer);
    }

    private void initDND(TreeViewer viewer)
    {
        int operations = DND.DROP_COPY | DND.DROP_MOVE;
        viewer.addDragSupport(operations, new Transfer[] { ModelTreeItemTransfer.getInstance() }, new ModelTreeDragListener(viewer));
        viewer.addDropSupport(operations,
            new Transfer[] { ModelTreeItemTransfer.getInstance(), ResourceTransfer.getInstance() }, new ModelTreeDropListener(viewer));
    }

    /**
     * Nodes of a folder inside a reference, and reference nodes themselves, are not edited here.
     */
    private static boolean isEditableFolder(ModelTreeNode folder)
    {
        return folder != null && !folder.isReferenced() && !folder.isReferenceNode();
    }

    private ModelTreeNode getSelectedFolder()
    {
        Object folder = ((IStructuredSelection)mTreeViewer.getSelection()).getFirstElement();
        return folder instanceof ModelTreeNode ? (ModelTreeNode)folder : null;
    }

    /**
     * Transfer of the dragged tree items (TreeItem[]) within this page.
     */
    private static class ModelTreeItemTransfer extends RunLocalObjectTransfer
    {
        private static final ModelTreeItemTransfer INSTANCE = new ModelTreeItemTransfer();

        private ModelTreeItemTransfer()
        {
            super("ModelTreeItemTransfer"); //$NON-NLS-1$
        }

        static ModelTreeItemTransfer getInstance()
        {
            return INSTANCE;
        }

        @Override
        protected boolean validate(Object object)
        {
            return object instanceof TreeItem[];
        }
    }

    /**
     * Starts drags of editable folders in the tree and of models of an editable folder in the
     * table; the data is the viewer's selected TreeItem[].
     */
    private class ModelTreeDragListener implements DragSourceListener
    {
        private final TreeViewer mViewer;

        ModelTreeDragListener(TreeViewer viewer)
        {
            mViewer = viewer;
        }

        public void dragStart(DragSourceEvent event)
        {
            TreeItem[] items = mViewer.getTree().getSelection();
            boolean valid = items.length > 0;
            if (mViewer == mTreeViewer)
            {
                // one folder, not the root folder
                valid = items.length == 1 && items[0].getData() instanceof ModelTreeNode;
                if (valid)
                {
                    ModelTreeNode folder = (ModelTreeNode)items[0].getData();
                    valid = folder.isFolder() && !folder.isRoot() && !folder.isReferenced();
                }
            }
            else
            {
                for (TreeItem item : items)
                {
                    valid &= item.getData() instanceof ModelTreeNode && NodeType.model == ((ModelTreeNode)item.getData()).getType();
                }
                valid &= isEditableFolder(getSelectedFolder());
            }
            event.doit = valid;
            mDragSourceViewer = valid ? mViewer : null;
        }

        public void dragSetData(DragSourceEvent event)
        {
            event.data = ((Tree)((DragSource)event.getSource()).getControl()).getSelection();
        }

        public void dragFinished(DragSourceEvent event)
        {
            mDragSourceViewer = null;
        }
    }

    /**
     * Accepts drops on one of the two viewers and hands them to the listener.
     */
    private class ModelTreeDropListener extends ViewerDropAdapter
    {
        private DropTargetEvent mCurrentDropEvent;

        ModelTreeDropListener(TreeViewer viewer)
        {
            super(viewer);
            setScrollEnabled(true);
        }

        private boolean isTreeTarget()
        {
            return getViewer() == mTreeViewer;
        }

        @Override
        public void drop(DropTargetEvent event)
        {
            // performDrop, which super.drop calls, hands this event to the listener
            mCurrentDropEvent = event;
            super.drop(event);
        }

        @Override
        public void dragLeave(DropTargetEvent event)
        {
            mCurrentDropEvent = null;
            super.dragLeave(event);
        }

        @Override
        public boolean validateDrop(Object target, int operation, TransferData transferType)
        {
            if (target != null && !(target instanceof ModelTreeNode))
            {
                return false;
            }
            ModelTreeNode targetNode = (ModelTreeNode)target;
            int location = getCurrentLocation();

            if (ResourceTransfer.getInstance().isSupportedType(transferType))
            {
                // files are added as entries; the files themselves stay where they are
                if (operation == DND.DROP_MOVE)
                {
                    overrideOperation(DND.DROP_COPY);
                }
                if (isTreeTarget())
                {
                    return isEditableFolder(targetNode) && mListener.canDropResourcesTo(targetNode);
                }
                return isEditableFolder(getSelectedFolder());
            }

            if (!ModelTreeItemTransfer.getInstance().isSupportedType(transferType) || mDragSourceViewer == null
                || targetNode == null)
            {
                return false;
            }
            Object[] dragged = getDraggedNodes();
            if (dragged.length == 0)
            {
                return false;
            }

            if (isTreeTarget())
            {
                if (mDragSourceViewer == mTreeViewer)
                {
                    // a folder into, before or after another folder
                    ModelTreeNode folder = (ModelTreeNode)dragged[0];
                    ModelTreeNode parent = location == LOCATION_ON ? targetNode : (ModelTreeNode)targetNode.getParentNode();
                    if (location != LOCATION_ON && targetNode.isRoot())
                    {
                        return false;
                    }
                    if (targetNode == folder || !isEditableFolder(parent))
                    {
                        return false;
                    }
                    // a folder cannot go below itself
                    return !(parent == folder || folder.containsChild(parent));
                }
                // models into another folder
                return location == LOCATION_ON && targetNode != getSelectedFolder() && isEditableFolder(targetNode)
                    && mListener.canDropResourcesTo(targetNode);
            }

            // models reordered within the table
            if (mDragSourceViewer != mTableViewer || operation != DND.DROP_MOVE)
            {
                return false;
            }
            for (Object node : dragged)
            {
                if (node == targetNode)
                {
                    return false;
                }
            }
            return true;
        }

        private Object[] getDraggedNodes()
        {
            return ((IStructuredSelection)mDragSourceViewer.getSelection()).toArray();
        }

        @Override
        public boolean performDrop(Object data)
        {
            ModelTreeNode targetNode = (ModelTreeNode)getCurrentTarget();
            if (targetNode == null && isTreeTarget())
            {
                return false;
            }
            if (data instanceof IResource[] && !containsSupportedFile((IResource[])data))
            {
                return false;
            }
            int insertMode;
            switch (getCurrentLocation())
            {
                case LOCATION_BEFORE:
                    insertMode = INSERT_BEFORE;
                    break;
                case LOCATION_AFTER:
                    insertMode = INSERT_AFTER;
                    break;
                default:
                    // on a model in the table means after it
                    insertMode = isTreeTarget() ? INSERT_ON : INSERT_AFTER;
                    break;
            }
            mListener.eventOccured(((TreeViewer)getViewer()).getTree(), targetNode, mCurrentDropEvent, insertMode);
            return true;
        }

        private boolean containsSupportedFile(IResource[] resources)
        {
            for (IResource resource : resources)
            {
                if (resource instanceof IFile && mListener.isSupportedType((IFile)resource))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
