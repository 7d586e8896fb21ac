/*
 * Base for undoable annotation edits that, besides their own tree change, may set two editor
 * metadata flags: annotations modified and annotations pending. A subclass constructor calls
 * initMetadataValueOperationIfNeeded, which asks the current MetadataProviderContext for one
 * value-change operation per flag and bundles the results into a composite operation. doRedo and
 * doUndo then apply or revert that composite, swapping direction when the operation is inverted,
 * and getChangedDataNodes reports the data nodes it touches. Without a provider context no
 * composite is built and isInstantiationRequired returns false.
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

public abstract class AbstractAnnotationOperation extends AbstractOperation
      implements AnnotationOperation, IEditorMetadataModifyingOperation
{
   /**
    * Composite of the metadata flag changes; stays null when neither flag change was offered, and
    * every method here checks for that before use.
    */
   private ComplexOperation mMetadataModifyingOperation;

   protected AbstractAnnotationOperation(boolean inverted, TreePosition position)
   {
      super(inverted, position);
   }

   @Override
   public void initMetadataValueOperationIfNeeded()
   {
      // Both requests pass default false and new value true; subclasses may override the two
      // getters to return null or to ask for other values.
      DataNodeValueChangeOperation modifiedOperation = getAnnotationsModifiedMetadataOperation(false, true);
      DataNodeValueChangeOperation pendingOperation = getAnnotationsPendingMetadataOperation(false, true);
      if (modifiedOperation != null || pendingOperation != null)
      {
         mMetadataModifyingOperation = new ComplexOperation(false);
         mMetadataModifyingOperation.addOperation(modifiedOperation);
         mMetadataModifyingOperation.addOperation(pendingOperation);
      }
   }

   protected DataNodeValueChangeOperation getAnnotationsModifiedMetadataOperation(boolean defaultValue, boolean newValue)
   {
      return getMetadataOperation(Metadata.ANNOTATIONS_MODIFIED, defaultValue, newValue);
   }

   protected DataNodeValueChangeOperation getAnnotationsPendingMetadataOperation(boolean defaultValue, boolean newValue)
   {
      return getMetadataOperation(Metadata.ANNOTATIONS_HAS_PENDING, defaultValue, newValue);
   }

   protected DataNodeValueChangeOperation getMetadataOperation(Metadata metadata, boolean defaultValue,
                                                               boolean newValue)
   {
      MetadataProviderContext metadataProviderContext = MetadataProviderContext.get();
      if (metadataProviderContext != null)
         return metadataProviderContext.provideMetadataValueOperation(metadata, defaultValue, newValue);

      return null;
   }

   @Override
   public List<DataNode> getChangedDataNodes(Element dom)
   {
      if (mMetadataModifyingOperation != null)
      {
         List<DataNode> nodes = new ArrayList<>();
         for (Operation operation : mMetadataModifyingOperation.getOperationList())
         {
            // Entries come only from initMetadataValueOperationIfNeeded, which adds
            // DataNodeValueChangeOperation values; nodes that do not resolve in this tree are left
            // out.
            DataNode node = ((DataNodeValueChangeOperation)operation).getDataNode(dom);
            if (node != null)
               nodes.add(node);
         }
         return nodes;
      }

      return null;
   }

   @Override
   protected TreePosition doRedo(Element dom) throws OperationFailedException
   {
      if (mMetadataModifyingOperation != null)
      {
         // An inverted operation runs the flag changes backwards, so applying it reverts them and
         // reverting it applies them.
         if (isInverted())
            mMetadataModifyingOperation.undo(dom);
         else
            redoMetadataModifyingOperation(dom);
      }
      // Returns no position; subclasses call this after their own change and return their own
      // position.
      return null;
   }

   private void redoMetadataModifyingOperation(Element dom) throws OperationFailedException
   {
      // The first application executes the composite; once it has been undone, later applications
      // go through redo instead.
      if (mMetadataModifyingOperation.isUndone())
         mMetadataModifyingOperation.redo(dom);
      else
         mMetadataModifyingOperation.execute(dom);
   }

   @Override
   protected TreePosition doUndo(Element dom) throws OperationFailedException
   {
      if (mMetadataModifyingOperation != null)
      {
         if (isInverted())
            redoMetadataModifyingOperation(dom);
         else
            mMetadataModifyingOperation.undo(dom);
      }
      return null;
   }

   @Override
   public boolean isInstantiationRequired()
   {
      return mMetadataModifyingOperation != null;
   }
}
