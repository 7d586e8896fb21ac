/*
 * Wires drag-and-drop onto a data-model tree viewer. The tree drags DataModelNode data through a
 * DataModelDragSourceListener. It accepts drops of DataModelNode or source-model node data through
 * a DelegatingDropAdapter, which passes each drop to the inner listener whose transfer matches.
 * Both inner listeners validate the node under the pointer and turn the drop location into an
 * insert mode. They then pass the tree, the target node, the raw drop event and that mode to every
 * registered IDataModelDNDResultListener, and neither changes the model itself. The validator
 * field and the disable flags are read at event time, so their setters take effect for the next
 * drag or drop.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.common.dnd.DataModelDragSourceData;
import de.dorrevia.mtext.workbench.common.dnd.DataModelNodeTransfer;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceModelNodeTransfer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.DelegatingDropAdapter;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * DND-Unterstützung für datamodel-Dateien. 
 * 
 */
public class DataModelDND
{
  /**
   * When true, validateDrop of the data-model-node listener rejects every DataModelNode drop;
   * source-model node drops are not affected.
   */
  private boolean mDisableDropDataModelNode = false;
  /**
   * Created in initDND; the disable-drag-computed accessors delegate to it, so they rely on the
   * constructor having finished.
   */
  private DataModelDragSourceListener mDataModelDragSourceListener;
  /**
   * May be null: the drag wrapper in initDND then allows everything, while
   * SourceNodeOfDataModelDropTargetListener then refuses every drop.
   */
  private IDataModelDNDValidator mDataModelValidator;
  /**
   * Receivers of every accepted drop, called in registration order; a listener added twice is
   * called twice.
   */
  private List<IDataModelDNDResultListener> listeners;
  int operationIndex;
  
  /**
   * 
   * @param eventListener Event-Handler, der benachrichtigt wird, wenn DND-Vorgang
   * erledigt ist.  
   * 
   */
  public DataModelDND(TreeViewer treeViewer, IDataModelDNDResultListener eventListener, IDataModelDNDValidator dataModelValidator)
  {
    listeners = new ArrayList<IDataModelDNDResultListener>();
    mDataModelValidator=dataModelValidator;
    addListener(eventListener);
    DataModelDND.this.initDND(treeViewer);
  }
  
  private void initDND(TreeViewer treeViewer)
  {
    Transfer[] treeDragTransferTypes = new Transfer[]{DataModelNodeTransfer.getInstance()};
    // Drops accept both transfers, but drags only offer DataModelNodeTransfer.
    Transfer[] treeDropTransferTypes = new Transfer[]{DataModelNodeTransfer.getInstance(), SourceModelNodeTransfer.getInstance()};
    int operations= DND.DROP_COPY | DND.DROP_MOVE;
    // The anonymous validator reads mDataModelValidator on every call instead of capturing it, so
    // a later setDataModelValidator also changes what the drag source checks.
    mDataModelDragSourceListener = new DataModelDragSourceListener(treeViewer, new IDataModelDNDValidator()
    {
      @Override
      public boolean validateDrop(DataModelNode targetNode, int operation)
      {
        if (mDataModelValidator==null)
          return true;
        return mDataModelValidator.validateDrop(targetNode, operation);
      }
      @Override
      public boolean validateDragStart(DataModelNode dragNode)
      {
        if (mDataModelValidator==null)
          return true;
        return mDataModelValidator.validateDragStart(dragNode);
      }
      
    });
    treeViewer.addDragSupport(operations, treeDragTransferTypes, mDataModelDragSourceListener);
    // The delegating adapter forwards each drop event to the listener whose getTransfer matches
    // the current data type; both listeners report isEnabled true, so the transfer alone decides.
    DelegatingDropAdapter delegatingDropAdapter = new DelegatingDropAdapter();
    delegatingDropAdapter.addDropTargetListener(new DropDataModelListener(treeViewer));
    delegatingDropAdapter.addDropTargetListener(new SourceNodeOfDataModelDropTargetListener(treeViewer));
    treeViewer.addDropSupport(operations, treeDropTransferTypes, delegatingDropAdapter);
  }
  
  public void addListener(IDataModelDNDResultListener listener)
  {
    listeners.add(listener);
  }

  private class DropDataModelListener extends ViewerDropAdapter implements TransferDropTargetListener
  {
    /**
     * False when the dragged node's parent is outside the owned root tree; move is then removed in
     * dragEnter and downgraded to copy in dragOver and dragOperationChanged.
     */
    private boolean mMoveEnabled;
    /**
     * Kept because validateDrop gets no event and reads the current data type from this stored
     * event.
     */
    private DropTargetEvent mCurrentTargetEvent;
    /**
     * Set in drop just before super.drop, which calls performDrop, so performDrop can forward the
     * event; cleared on dragLeave.
     */
    private DropTargetEvent mCurrentDropEvent;

    public DropDataModelListener(Viewer viewer)
    {
      super(viewer);
      setScrollEnabled(true);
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
    public void dragOver(DropTargetEvent event)
    {
      super.dragOver(event);
      // Runs after super.dragOver so the downgrade to copy is the final value of event.detail.
      if (event.detail == DND.DROP_MOVE)
      {
        if (!mMoveEnabled)
          event.detail = DND.DROP_COPY;
      }
    }

    @Override
    public boolean performDrop(Object data)
    {
      // BEFORE gives insert mode 2, AFTER gives 4, ON or NONE gives 1; for example, a drop on the
      // lower part of a row is AFTER and yields 4.
      int currentLocation = getCurrentLocation();
      DataModelNode targetNode = (DataModelNode)getCurrentTarget();
      // With no node under the pointer the drop is refused and no listener is told.
      if (targetNode == null)
        return false;
      // Einfügemodus aus der Drop-Location ableiten
      int insertMode;
      if (currentLocation == LOCATION_BEFORE)
        insertMode = 2;
      else if (currentLocation == LOCATION_AFTER)
        insertMode = 4;
      else
        insertMode = 1;
      Tree tree= getTree();
      notifyListeners(tree, targetNode, this.mCurrentDropEvent, insertMode);
      return true;
    }

    @Override
    public void dragEnter(DropTargetEvent event)
    {
      // Move permission is recomputed for each drag entering the tree; it stays allowed for nodes
      // without a parent and for data that is not a DataModelNode.
      DataModelNode draggedNode = getDraggedNode(event.currentDataType);
      mCurrentTargetEvent = event;
      mMoveEnabled = true;
      if (draggedNode!=null)
      {
        DataModelNode parentNode = draggedNode.getParentNode();
        if (parentNode != null)
        {
          mMoveEnabled = parentNode.isOwnedRootTree();
          // Removing DROP_MOVE from the allowed operations keeps move from being offered at all
          // during this drag.
          if (!mMoveEnabled)
            event.operations &= ~DND.DROP_MOVE;
        }
      }
      super.dragEnter(event);
    }

    @Override
    public void dropAccept(DropTargetEvent event)
    {
      // Refreshes the stored event so validateDrop reads the data type of the final drop.
      mCurrentTargetEvent = event;
      super.dropAccept(event);
    }

    /**
     * Only DataModelNodeTransfer yields a node, taken from the transfer's in-process object as
     * DataModelDragSourceData or a bare DataModelNode; resource and source-model data yield null,
     * so this listener rejects them.
     */
    private DataModelNode getDraggedNode(TransferData transferData)
    {
      if (DataModelNodeTransfer.getInstance().isSupportedType(transferData))
      {
        Object object = DataModelNodeTransfer.getInstance().getObject();
        if (object instanceof DataModelDragSourceData)
          return ((DataModelDragSourceData)object).getDataModelNode();
        else if (object instanceof DataModelNode)
          return (DataModelNode)object;
      }
      if (ResourceTransfer.getInstance().isSupportedType(transferData))
      {
        return null;
      }
      if (SourceModelNodeTransfer.getInstance().isSupportedType(transferData))
      {
        // muss über andere DropListener gehandled werden
        return null;
      }
      return null;
    }

    public boolean validateDrop(Object target, int operation, TransferData transferType)
    {
      // Example: dragging node A whose parent is owned and dropping AFTER sibling B under owned
      // parent P passes if the name validator accepts A under P, whereas dropping A onto its own
      // descendant fails through hasParent.
      DataModelNode draggedNode = getDraggedNode(mCurrentTargetEvent.currentDataType);
      if (draggedNode == null)
        return false;
      if ((target instanceof DataModelNode) && !mDisableDropDataModelNode)
      {
        boolean valid = false;
        DataModelNode targetNode = (DataModelNode)target;
        boolean isRoot = isRoot(draggedNode);
        DataModelNode parentDraggedNode = draggedNode.getParentNode();
        int currentLocation = getCurrentLocation();
        boolean targetNodeOwned = targetNode.isOwnedRootTree();
        DataModelNode targetParentNode = targetNode.getParentNode();
        // A top-level target counts as owned here, but dropOuterValid still needs a non-null
        // parent, so before or after a top-level node is never valid.
        boolean targetParentNodeOwned = targetParentNode != null ? targetParentNode.isOwnedRootTree() : true;
        if (parentDraggedNode != null)
        {
          // Move needs the dragged node's parent to be owned; copy does not. The target must be
          // neither the dragged node nor inside its subtree.
          valid = ((parentDraggedNode.isOwnedRootTree() || operation != DND.DROP_MOVE)
              && !targetNode.equals(draggedNode) && !hasParent(targetNode, draggedNode));
          
          // A null result from the name validator is treated as valid; ON checks the target itself
          // as new parent, BEFORE and AFTER check the target's parent.
          boolean dropInnerValid=  (currentLocation == LOCATION_ON) && targetNodeOwned && 
              DataModelEditorUndoRedoOperations.DataModelNodeNameValidator.isValid(targetNode, draggedNode)==null;
          boolean dropOuterValid = (currentLocation==LOCATION_AFTER || currentLocation==LOCATION_BEFORE)
              && targetParentNodeOwned && targetParentNode!=null && 
              DataModelEditorUndoRedoOperations.DataModelNodeNameValidator.isValid(targetParentNode, draggedNode)==null;
          valid = valid && 
            (dropInnerValid  || dropOuterValid);         
        }
        // Roots are refused; since a root has no parent, valid is already false for it at this
        // point.
        valid = !isRoot && valid;
        return valid;
      }
      return false;
    }

    private TreeViewer getTreeViewer()
    {
      return (TreeViewer)getViewer();
    }

    private Tree getTree()
    {
      return getTreeViewer().getTree();
    }

    @Override
    public void dragOperationChanged(DropTargetEvent event)
    {
      // Same downgrade as in dragOver, applied before the super call so the adapter validates the
      // copy operation.
      int detail = event.detail;
      if (detail == DND.DROP_MOVE)
      {
        if (!mMoveEnabled)
          event.detail = DND.DROP_COPY;
      }
      super.dragOperationChanged(event);
    }

    @Override
    public Transfer getTransfer()
    {
      return DataModelNodeTransfer.getInstance();
    }

    @Override
    public boolean isEnabled(DropTargetEvent event)
    {
      return true;
    }
  }

  /**
   * True when toParent is a strict ancestor of node; the node itself is not compared, and a node
   * without a parent returns false.
   */
  private boolean hasParent(DataModelNode node, DataModelNode toParent)
  {
    for (;;)
    {
      node = node.getParentNode();
      if (node == null)
        return false;
      if (node.equals(toParent))
        return true;
    }
  }

  /**
   * True only for a non-null node with no parent; null counts as not a root.
   */
  private boolean isRoot(DataModelNode node)
  {
    return !(node == null || node.getParentNode() != null);
  }
  
  /**
   * Handles drops of source-model nodes onto the tree; every location is treated as ON, so the
   * drop always targets the node under the pointer.
   */
  private class SourceNodeOfDataModelDropTargetListener extends ViewerDropAdapter implements TransferDropTargetListener
  {
    private DropTargetEvent mCurrentDropEvent;

    public SourceNodeOfDataModelDropTargetListener(TreeViewer viewer)
    {
      super(viewer);
      setScrollEnabled(true);
    }

    @Override
    public Transfer getTransfer()
    {
      return SourceModelNodeTransfer.getInstance();
    }

    @Override
    public boolean isEnabled(DropTargetEvent event)
    {
      return true;
    }

    @Override
    public boolean performDrop(Object data)
    {
      int currentLocation = getCurrentLocation();
      DataModelNode targetNode = getCurrentTargetNode();
      if (targetNode == null)
        return false;
      // Einfügemodus aus der Drop-Location ableiten
      int insertMode;
      // determineLocation below never yields BEFORE or AFTER, so the last branch is taken and the
      // insert mode is 1.
      if (currentLocation == LOCATION_BEFORE)
        insertMode = 2;
      else if (currentLocation == LOCATION_AFTER)
        insertMode = 4;
      else
        insertMode = 1;
      Tree tree= getTree();
      notifyListeners(tree, targetNode, mCurrentDropEvent, insertMode);
      return true;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType)
    {
      // Only the external validator decides, and computed target nodes are refused regardless of
      // its answer.
      DataModelNode node2Drop = getCurrentTargetNode();
      if (target == null)
        return false;
      boolean valid = false;
      if (mDataModelValidator!=null)
        valid = mDataModelValidator.validateDrop(node2Drop, operation);
      return valid && !node2Drop.isComputed();
    }

    private TreeViewer getTreeViewer()
    {
      return (TreeViewer)getViewer();
    }

    private Tree getTree()
    {
      return getTreeViewer().getTree();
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
    
    private DataModelNode getCurrentTargetNode()
    {
      return (DataModelNode) getCurrentTarget();
    }
    
    /**
     * Liefert die Drop-Location, <br>
     * BEFORE und AFTER werden als ON behandelt.
     */
    @Override
    protected int determineLocation(DropTargetEvent event)
    {
      int result = super.determineLocation(event);
      if ((result == LOCATION_BEFORE) || (result == LOCATION_AFTER))
        result = LOCATION_ON;
      return result;
    }
  }

  private void notifyListeners(Tree targetTree, DataModelNode targetNode, DropTargetEvent event, int dndFeedback)
  {
    // Listeners run synchronously inside performDrop; an exception from one stops the later ones.
    for (IDataModelDNDResultListener ed : listeners)
    {
      ed.eventOccured(targetTree, targetNode, event, dndFeedback);
    }
  }

  public boolean isDisableDropDataModelNode()
  {
    return mDisableDropDataModelNode;
  }

  /**
   * Affects only DataModelNode drops and is checked at the next validateDrop.
   */
  public void setDisableDropDataModelNode(boolean disableDropDataModelNode)
  {
    mDisableDropDataModelNode = disableDropDataModelNode;
  }

  public boolean isDisableDragComputedDataModelNode()
  {
    return mDataModelDragSourceListener.isDisableDragComputedDataModelNode();
  }

  /**
   * Delegates to the drag source, which refuses computed nodes at drag start while the flag is
   * set.
   */
  public void setDisableDragComputedDataModelNode(boolean disableDragComputedDataModelNode)
  {
    mDataModelDragSourceListener.setDisableDragComputedDataModelNode(disableDragComputedDataModelNode);
  }

  public IDataModelDNDValidator getDataModelValidator()
  {
    return mDataModelValidator;
  }

  /**
   * Takes effect for the next drag or drop, because the drag wrapper and the source-node listener
   * read the field on each call.
   */
  public void setDataModelValidator(IDataModelDNDValidator dataModelValidator)
  {
    mDataModelValidator = dataModelValidator;
  }
  
}
