package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.common.dnd.DataModelDragSourceData;
import de.dorrevia.mtext.workbench.common.dnd.DataModelNodeTransfer;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelDNDValidator;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop of the source model tree of the data mapping editor: source nodes are dragged to
 * the data model tree (as {@link SourceModelNodeTransfer}), and data model nodes dropped on a
 * source node are handed to the listener, which maps them to that source node.
 */
public class DataMappingDND
{
    private final IMappingDNDResultListener mListener;
    private final IDataModelDNDValidator mDataModelValidator;

    /**
     * @param treeViewer the source model tree
     * @param listener told of each drop on a source node
     * @param dataModelValidator decides whether a dragged data model node may be mapped
     */
    public DataMappingDND(TreeViewer treeViewer, IMappingDNDResultListener listener, IDataModelDNDValidator dataModelValidator)
    {
        mListener = listener;
        mDataModelValidator = dataModelValidator;
        int operations = DND.DROP_COPY | DND.DROP_MOVE;
        treeViewer.addDragSupport(operations, new Transfer[] { SourceModelNodeTransfer.getInstance() },
            new SourceNodeDragListener(treeViewer));
        treeViewer.addDropSupport(operations, new Transfer[] { DataModelNodeTransfer.getInstance() },
            new DataModelNodeDropListener(treeViewer));
    }

    /**
     * Drags the selected source node.
     */
    private static class SourceNodeDragListener extends DragSourceAdapter
    {
        private final TreeViewer mViewer;

        SourceNodeDragListener(TreeViewer viewer)
        {
            mViewer = viewer;
        }

        @Override
        public void dragStart(DragSourceEvent event)
        {
            event.doit = getSelectedSourceNode() != null;
        }

        @Override
        public void dragSetData(DragSourceEvent event)
        {
            event.data = getSelectedSourceNode();
        }

        private SourceModelNode getSelectedSourceNode()
        {
            Object element = ((IStructuredSelection) mViewer.getSelection()).getFirstElement();
            return element instanceof SourceModelNode ? (SourceModelNode) element : null;
        }
    }

    /**
     * Accepts data model nodes on source nodes.
     */
    private class DataModelNodeDropListener extends ViewerDropAdapter
    {
        private DropTargetEvent mCurrentDropEvent;

        DataModelNodeDropListener(TreeViewer viewer)
        {
            super(viewer);
            setScrollEnabled(true);
            setFeedbackEnabled(false);
        }

        @Override
        public void drop(DropTargetEvent event)
        {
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
        public boolean performDrop(Object data)
        {
            Object target = getCurrentTarget();
            if (!(target instanceof SourceModelNode) || mCurrentDropEvent == null)
            {
                return false;
            }
            mListener.eventOccured(((TreeViewer) getViewer()).getTree(), (SourceModelNode) target, mCurrentDropEvent, 1);
            return true;
        }

        @Override
        public boolean validateDrop(Object target, int operation, TransferData transferType)
        {
            if (!(target instanceof SourceModelNode) || !DataModelNodeTransfer.getInstance().isSupportedType(transferType))
            {
                return false;
            }
            DataModelNode draggedNode = getDraggedNode();
            return draggedNode == null || mDataModelValidator == null || mDataModelValidator.validateDrop(draggedNode, operation);
        }

        /**
         * The node that DataModelNodeTransfer holds, wrapped or bare; null before the data arrives.
         */
        private DataModelNode getDraggedNode()
        {
            Object object = DataModelNodeTransfer.getInstance().getObject();
            if (object instanceof DataModelDragSourceData)
            {
                return ((DataModelDragSourceData) object).getDataModelNode();
            }
            return object instanceof DataModelNode ? (DataModelNode) object : null;
        }
    }
}
