/*
 * Base for annotation edits that, alongside the edit itself, set two editor metadata flags:
 * annotations modified and annotations pending. Subclasses call initMetadataValueOperationIfNeeded
 * from their constructor. It asks the current MetadataProviderContext for value-change operations
 * and bundles them into one ComplexOperation. doRedo and doUndo run or revert that bundle,
 * swapping direction when the operation is inverted, and subclasses call super after their own
 * change. Without a provider context no bundle exists: metadata is left alone, getChangedDataNodes
 * returns null and isInstantiationRequired is false.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.MetadataProviderContext;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAnnotationOperation extends AbstractOperation implements AnnotationOperation, IEditorMetadataModifyingOperation {

  /**
   * Null until a metadata operation is provided; every method here reads null as no metadata to
   * change.
   */
  private ComplexOperation mMetadataModifyingOperation;

  protected AbstractAnnotationOperation(boolean inverted, TreePosition position) {
    super(inverted, position);
  }

  @Override
  public void initMetadataValueOperationIfNeeded() {
    // Both flags are requested with default false and new value true, so the edit marks
    // annotations as modified and pending.
    DataNodeValueChangeOperation modifiedOperation =
            getAnnotationsModifiedMetadataOperation(false, true);
    DataNodeValueChangeOperation pendingOperation =
            getAnnotationsPendingMetadataOperation(false, true);
    if (modifiedOperation != null || pendingOperation != null) {
      mMetadataModifyingOperation = new ComplexOperation(false);
      mMetadataModifyingOperation.addOperation(modifiedOperation);
      mMetadataModifyingOperation.addOperation(pendingOperation);
    }
  }

  protected DataNodeValueChangeOperation getAnnotationsModifiedMetadataOperation(boolean defaultValue, boolean newValue) {
    return getMetadataOperation(Metadata.ANNOTATIONS_MODIFIED, defaultValue, newValue);
  }

  protected DataNodeValueChangeOperation getAnnotationsPendingMetadataOperation(boolean defaultValue, boolean newValue) {
    return getMetadataOperation(Metadata.ANNOTATIONS_HAS_PENDING, defaultValue, newValue);
  }

  /**
   * Returns null when no MetadataProviderContext is available, which callers treat as nothing to
   * change.
   */
  protected DataNodeValueChangeOperation getMetadataOperation(Metadata metadata, boolean defaultValue, boolean newValue) {
    MetadataProviderContext metadataProviderContext = MetadataProviderContext.get();
    if (metadataProviderContext != null) {
      return metadataProviderContext.provideMetadataValueOperation(metadata, defaultValue, newValue);
    }
    return null;
  }

  @Override
  public List<DataNode> getChangedDataNodes(Element dom) {
    if (mMetadataModifyingOperation != null) {
      List<DataNode> nodes = new ArrayList<>();
      for (Operation operation : mMetadataModifyingOperation.getOperationList()) {
        // The cast holds because only the DataNodeValueChangeOperation results from
        // initMetadataValueOperationIfNeeded are added to the bundle; nodes that don't resolve in
        // this dom are skipped.
        DataNode node = ((DataNodeValueChangeOperation) operation).getDataNode(dom);
        if (node != null) {
          nodes.add(node);
        }
      }
      return nodes;
    }
    // Null, not an empty list, when there is no metadata bundle.
    return null;
  }

  @Override
  protected TreePosition doRedo(Element dom) throws OperationFailedException {
    if (mMetadataModifyingOperation != null) {
      // For an inverted operation, redo is the reverse action, so the metadata change is undone.
      if (isInverted()) {
        mMetadataModifyingOperation.undo(dom);
      } else {
        redoMetadataModifyingOperation(dom);
      }
    }
    // Returns null; subclasses return their own position after calling super.
    return null;
  }

  private void redoMetadataModifyingOperation(Element dom) throws OperationFailedException {
    // The first forward run executes the bundle; after an undo it is redone instead.
    if (mMetadataModifyingOperation.isUndone()) {
      mMetadataModifyingOperation.redo(dom);
    } else {
      mMetadataModifyingOperation.execute(dom);
    }
  }

  @Override
  protected TreePosition doUndo(Element dom) throws OperationFailedException {
    if (mMetadataModifyingOperation != null) {
      // Mirror of doRedo: an inverted undo applies the metadata change forward.
      if (isInverted()) {
        redoMetadataModifyingOperation(dom);
      } else {
        mMetadataModifyingOperation.undo(dom);
      }
    }
    return null;
  }

  @Override
  public boolean isInstantiationRequired() {
    // Only operations that carry a metadata bundle need instantiation.
    return mMetadataModifyingOperation != null;
  }
}
