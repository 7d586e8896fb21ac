/*
 * Groups child operations into one undoable unit. Execute and redo run the children in list order,
 * and undo runs them in reverse. When a child fails, rollBack undoes the children already done (or
 * redoes the ones already undone) and then the exception is rethrown. Positions reported by
 * children are kept in mFirstPosition and mLastPosition, and mAfter is taken from the last one
 * when no after position was given. Queries such as instantiation, extension change, full reformat
 * and changed elements are answered from the children. The static helpers empty and wrap build
 * instances, and unwind collapses a list of zero or one child.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AffectingTemporaryRegionsOperation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.MarkerFullReformatSuppressedListener;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.ComplexOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A series of additional operations encapsulated in one single operation instance.
 *
 */
public class ComplexOperation extends AbstractOperation implements TrackedOperation {
   /**
    * Children in execution order; the add methods skip null. Reordering with reverse or sort also
    * changes the order of undo and rollback.
    */
   private final List<Operation> mOperationList = new ArrayList<>();

   /**
    * Returned by undo; while null, undo returns the position reported by the earliest child
    * instead.
    */
   private TreePosition mBefore = null;
   
   // position to return after this operation has been executed
   private TreePosition mAfter = null;
   /**
    * Last non-null child position of the latest execute or redo; every pass resets it to null
    * first.
    */
   private TreePosition mLastPosition;
   /**
    * Set during undo: the loop runs backwards, so the last assignment comes from the lowest-index
    * child that reports a position.
    */
   private TreePosition mFirstPosition;
   
   private boolean mIsMultiselectOperation = false;

   /**
    * mBefore and mAfter stay null, so undo reports child positions and the first execute fills
    * mAfter.
    */
   public ComplexOperation(boolean inverted) {
      super(inverted, TreePosition.EMPTY);
   }

   public ComplexOperation(boolean inverted, boolean isMultiselectOperation) {
      super(inverted, TreePosition.EMPTY);
      mIsMultiselectOperation = isMultiselectOperation;
   }

   /**
    * @param after The position to return after this operation has been executed
    */
   public ComplexOperation(boolean inverted, TreePosition before, TreePosition after) {
      // The before position is both handed to the superclass and kept for undo.
      super(inverted, before);
      mBefore = before;
      mAfter = after;
   }

   /**
    * The caret end is stored: the end position of a forward selection, otherwise its start
    * position.
    */
   public ComplexOperation(boolean inverted, TextSelection before, TreePosition after) {
      super(inverted, before, null);
      mAfter = after;
      if (before != null) {
         mBefore = before.isForwardDirection() ? before.getEndPosition() : before.getStartPosition();
      }
   }

   /**
    * Both selections also go to the superclass, which getAfterTextSelection consults before
    * falling back to the last child.
    */
   public ComplexOperation(boolean inverted, TextSelection before, TextSelection after) {
      super(inverted, before, after);
      if (before != null) {
         mBefore = before.isForwardDirection() ? before.getEndPosition() : before.getStartPosition();
      }
      if (after != null) {
         mAfter = after.isForwardDirection() ? after.getEndPosition() : after.getStartPosition();
      }
   }

   @Override
   public AbstractOperationData getTrackingData() {
      // Only children implementing TrackedOperation contribute; other children leave no trace in
      // the data.
      List<AbstractOperationData> children = new ArrayList<AbstractOperationData>();
      for (Operation op : mOperationList) {
         if (op instanceof TrackedOperation) {
            children.add(((TrackedOperation) op).getTrackingData());
         }
      }
      return new ComplexOperationData(isInverted(), getPosition(), null, children);
   }

   public TreePosition getAfterPosition() {
      return mAfter;
   }
   
   public void setAfterPosition(TreePosition after) {
      mAfter = after;
   }
   
   public void addOperation(Operation operation) {
      if (operation != null) {
         mOperationList.add(operation);
      }
   }

   /**
    * ArrayList throws IndexOutOfBoundsException for an index outside 0 to size.
    */
   public void addOperation(int position, Operation operation) {
      if (operation != null) {
         mOperationList.add(position, operation);
      }
   }

   public void addOperations(List<Operation> operationList) {
      for (Operation p : operationList) {
         addOperation(p);
      }
   }

   /**
    * The old list is replaced, and null entries of the new list are dropped.
    */
   public void setOperations(List<Operation> operationList) {
      mOperationList.clear();
      addOperations(operationList);
   }

   public boolean isEmpty() {
      return mOperationList.isEmpty();
   }

   public int size() {
      return mOperationList.size();
   }

   public void reverse() {
      Collections.reverse(mOperationList);
   }
   
   public void sort(Comparator<Operation> comparator) {
      Collections.sort(mOperationList, comparator);
   }

   @Override
   public boolean isInstantiationRequired() {
      // The result is true if this operation or any AbstractOperation child needs instantiation.
      // Nested complex operations check their own children through this same override.
      boolean instantiationRequired = super.isInstantiationRequired();
      if (!instantiationRequired) {
         for (Operation op : mOperationList) {
            if (op instanceof AbstractOperation) {
               boolean subOperationinstantiationRequired = ((AbstractOperation) op).isInstantiationRequired();
               if (subOperationinstantiationRequired) {
                  return subOperationinstantiationRequired;
               }
            }
         }
      }
      return instantiationRequired;
   }

   @Override
   public boolean isExtensionChanged() {
      // Same scheme as isInstantiationRequired: the own flag, or the first child that reports a
      // change.
      boolean extensionChanged = super.isExtensionChanged();
      if (!extensionChanged) {
         for (Operation op : mOperationList) {
            if (op instanceof AbstractOperation) {
               boolean subOperationExtensionChanged = ((AbstractOperation) op).isExtensionChanged();
               if (subOperationExtensionChanged) return true;
            }
         }
      }
      return extensionChanged;
   }

   @Override
   protected TreePosition doExecute(Element dom) throws OperationFailedException {
      // Both markers are cleared so no position from an earlier undo or redo survives.
      mFirstPosition = null;
      mLastPosition = null;
      for (int i = 0; i < mOperationList.size(); i++) {
         Operation op = mOperationList.get(i);
         TreePosition position = null;
         try {
            // Children already executed, for example those added by addOperationAndExecute, are
            // skipped and leave mLastPosition unchanged.
            if (!op.isExecuted()) {
               position = op.execute(dom);
            }
         }
         catch (OperationFailedException ex) {
            // A failure at index i rolls back children i-1 down to 0; the failing child itself is
            // not touched.
            rollBack(dom, true, i, ex);
            throw ex;
         }
         // Example: children returning p1, null, p3 leave mLastPosition at p3.
         if (position != null) {
            mLastPosition = position;
         }
      }
      // mAfter is filled only once, so later redos return the same position even if children then
      // report others.
      if (mAfter == null) {
         mAfter = mLastPosition;
      }
      return mAfter;
   }

   @Override
   protected TreePosition doUndo(Element dom) throws OperationFailedException {
      mFirstPosition = null;
      mLastPosition = null;
      // Undo runs backwards so each child sees the state that its own execute produced.
      for (int i = mOperationList.size() - 1; i >= 0; i--) {
         TreePosition position = null;
         try {
            position = mOperationList.get(i).undo(dom);
         }
         catch (OperationFailedException ex) {
            // Rollback stays enabled unless a local rollback step failed, so enclosing complex
            // operations also redo their own later children.
            rollBack(dom, false, i, ex);
            throw ex;
         }
         // Example: children 0 to 2 returning p0, null, p2 set mFirstPosition to p2 and then p0.
         if (position != null) {
            mFirstPosition = position;
         }
      }

      return mBefore == null ? mFirstPosition : mBefore;
   }

   @Override
   protected TreePosition doRedo(Element dom) throws OperationFailedException {
      mFirstPosition = null;
      mLastPosition = null;
      // Unlike execute, every child is redone; no isExecuted check.
      for (int i = 0; i < mOperationList.size(); i++) {
         Operation op = mOperationList.get(i);
         TreePosition position = null;
         try {
            position = op.redo(dom);
         }
         catch (OperationFailedException ex) {
            rollBack(dom, true, i, ex);
            throw ex;
         }
         if (position != null) {
            mLastPosition = position;
         }
      }
      if (mAfter == null) {
         mAfter = mLastPosition;
      }
      return mAfter;
   }

   @Override
   public TreePosition getChangedPosition() {
      // After execute or redo this is the last child position; after undo mLastPosition is null,
      // so the first one is used.
      return mLastPosition != null ? mLastPosition : mFirstPosition;
   }

   /**
    * Restores the children around a failed child. In the execute direction it undoes indices
    * failed-1 down to 0. In the undo direction it redoes failed+1 up to the end, since those
    * children were already undone. The exception object carries the rollback flag through all
    * nesting levels, and a failed rollback step clears it. Example: execute fails at index 2 of 4,
    * so index 1 and then index 0 are undone.
    */
   protected void rollBack(Element dom, boolean doExecute, int operationFailedIndex, OperationFailedException operationFailedException) {
      if (operationFailedException.isRollBackEnabled()) {
         int index;
         int endIndex;
         int increment;
         if (doExecute) {
            index = operationFailedIndex - 1;
            endIndex = -1;
            increment = -1;
         }
         else {
            index = operationFailedIndex + 1;
            endIndex = mOperationList.size();
            increment = 1;
         }
         for (; index != endIndex; index += increment) {
            Operation rollbackOperation = mOperationList.get(index);

            if (rollbackOperation instanceof ComplexOperation) {
               ComplexOperation rollbackComplexOperation = (ComplexOperation) rollbackOperation;

               // A start index of size, or of -1, makes the nested call begin at its last or first
               // child and cover all of them.
               rollbackComplexOperation.rollBack(dom, doExecute, doExecute ? rollbackComplexOperation.getOperationList().size() : -1, operationFailedException);

               // A nested rollback step failed and cleared the shared flag, so this level stops as
               // well.
               if (!operationFailedException.isRollBackEnabled()) {
                  return;
               }

               // The nested state is set directly because its own undo or redo was never called.
               rollbackComplexOperation.mState = doExecute ? OperationState.UNDONE : OperationState.EXECUTED;
            }
            else {
               try {
                  if (doExecute) {
                     rollbackOperation.undo(dom);
                  }
                  else {
                     rollbackOperation.redo(dom);
                  }
               }
               catch (OperationFailedException ex) {
                  // Clearing the flag on the exception being rethrown also stops rollback in the
                  // enclosing complex operations.
                  operationFailedException.setRollBackEnabled(false);
                  break;
               }
            }
         }
      }
   }

   @Override
   public TextSelection getAfterTextSelection() {
      TextSelection afterTextSelection = super.getAfterTextSelection();
      
      // With no selection of its own, this falls back to the last child's text selection.
      if (afterTextSelection == null && !isEmpty()) {
         afterTextSelection = mOperationList.get(mOperationList.size() - 1).getTextSelection();
      }
      
      return afterTextSelection;
   }

   public List<Operation> getOperationList() {
      return mOperationList;
   }

   /**
    * Convenience method to optimize processing of 1 contained operations.
    * Returns an empty complex operation as an empty operation, null operation instead of an empty
    * complex operation, a non complex operation instead of an complex operation containing 1
    * operation.
    * @return an optimized operation, might be null
    */
   public Operation unwind() {
      // The before and after positions of this wrapper are not carried over to a returned single
      // child.
      switch (mOperationList.size()) {
         case 0:
            return null;
         case 1:
            Operation operation = mOperationList.get(0);
            // The instantiation flag moves to the lone child so it is not lost with the discarded
            // wrapper.
            if (isInstantiationRequired() && operation instanceof AbstractOperation) {
               ((AbstractOperation) operation).setInstantiate(true);
            }
            return operation;
         default:
            return this;
      }
   }

   @Override
   /**
    * override this to prevent regeneration of temporary elements
    */
   protected boolean handleTemporaryElements() {
      // Returning false means no regeneration of temporary elements is done at this level.
      return false;
   }

   public boolean checkOperationsExecuted() {
      for (Operation op : mOperationList) {
         // Children that are not AbstractOperation are not checked.
         if ((op instanceof AbstractOperation) && !((AbstractOperation) op).isExecuted()) {
            return false;
         }
      }
      return isExecuted();
   }

   @Override
   /**
    * @return true if one of the sub operations supports an explicit full reformat
    */
   public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {

      // Only children are asked; the superclass answer for this operation itself is not consulted.
      for (Operation op : mOperationList) {
         if ((op instanceof AbstractOperation) && ((AbstractOperation) op).fullReformatNeeded(dom, fullReformatSuppressedListener)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Produces an empty complex operation 
    */
   public static ComplexOperation empty(TextSelection tsl, TreePosition position) {
      // Without a selection, position serves as both the before and the after position.
      if (tsl == null) {
         return new ComplexOperation(false, position, position);
      }
      else {
         return new ComplexOperation(false, tsl, tsl);
      }
   }

   /**
    * Produces an empty complex operation 
    */
   public static ComplexOperation empty(TextSelection tsl, TreePosition position, TreePosition afterPosition) {
      if (tsl == null) {
         return new ComplexOperation(false, position, afterPosition);
      }
      else {
         return new ComplexOperation(false, tsl, afterPosition);
      }
   }

   /**
    * Produces a complex operation containing two abstract operations,
    * using the position determined by the first operation, if it does not define a text selection
    */
   public static ComplexOperation wrap(AbstractOperation abstractOperation1, AbstractOperation abstractOperation2) {
      return wrap(abstractOperation1, abstractOperation2, abstractOperation1.getPosition());
   }

   /**
    * Produces a complex operation containing two abstract operations,
    * using the initial position, if no initial text selection is available
    */
   public static ComplexOperation wrap(AbstractOperation abstractOperation1, AbstractOperation abstractOperation2, TreePosition initialPosition) {
      // The wrapper starts from the first operation's initial selection, or from initialPosition
      // when there is none.
      ComplexOperation wrapper;
      TextSelection initialTextSelection = abstractOperation1.getInitialTextSelection();
      if (initialTextSelection == null) {
         wrapper = new ComplexOperation(false, initialPosition, null);
      }
      else {
         // The cast selects the constructor taking two selections; a bare null would match both
         // the TreePosition and the TextSelection overloads.
         wrapper = new ComplexOperation(false, initialTextSelection, (TextSelection) null);
      }

      /*
       * if the first operation has been executed, the wrapper is marked as executed and
       * takes its after position from the second operation.
       */
      if (abstractOperation1.mState == OperationState.EXECUTED) {
         wrapper.mState = OperationState.EXECUTED;
         // The second operation's changed position is used, falling back to its plain position.
         TreePosition postExecute1 = abstractOperation2.getChangedPosition() != null ? abstractOperation2.getChangedPosition() : abstractOperation2.getPosition();
         // A complex second operation contributes its after position instead, which may still be
         // null.
         wrapper.mAfter = abstractOperation2 instanceof ComplexOperation ? ((ComplexOperation) abstractOperation2).getAfterPosition() : postExecute1;
      }

      // The flag is moved onto the wrapper and cleared on both children, so instantiation is
      // requested only once.
      if (abstractOperation1.isInstantiationRequired() || abstractOperation2.isInstantiationRequired()) {
         wrapper.setInstantiate(true);
         abstractOperation1.setInstantiate(false);
         abstractOperation2.setInstantiate(false);
      }

      wrapper.addOperation(abstractOperation1);
      wrapper.addOperation(abstractOperation2);
      return wrapper;
   }
   
   @Override
   protected ElementChangedManagementType getElementChangedManagementType() {
      // MANUAL is returned for this operation.
      return ElementChangedManagementType.MANUAL;
   }

   /**
    * @return true, if contained operations could require recreation of temporary regions.
    */
   public boolean needRecteateTemporaryRegions() {
      // A nested ComplexOperation is searched through its children.
      for (Operation operation : mOperationList) {
         if (operation instanceof AffectingTemporaryRegionsOperation) {
            if (((AffectingTemporaryRegionsOperation) operation).isAffectingTemporaryRegions()) {
               return true;
            }
         }
         else if (operation instanceof ComplexOperation) {
            boolean result = ((ComplexOperation)operation).needRecteateTemporaryRegions();
            
            if (result) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @return true, if the operation is a multi select operation
    */
   public boolean isMultiselectOperation() {
      return mIsMultiselectOperation;
   }

   public void addOperationAndExecute(Operation operation, Element dom)
         throws OperationFailedException {
      // The operation is added only after it executes without exception; a failure leaves the list
      // unchanged and rolls back no other child. The position it returns is discarded, so
      // mLastPosition is not updated.
      if (operation != null) {
         operation.execute(dom);
         mOperationList.add(operation);
      }
   }

   @Override
   /**
    * Iterates over contained operations and collects all changed dom nodes.
    * 
    * @return the distinct elements changed by the contained operations
    */
   public Element[] getChangedElements() {
      // The HashSet removes duplicates by equals and hashCode and does not keep the order of the
      // children.
      Set<Element> elementSet = new HashSet<Element>();
      for (Operation operation : mOperationList) {
         if(operation instanceof AbstractOperation) {
            AbstractOperation abstractOperation = (AbstractOperation) operation;
            for (Element element : abstractOperation.getChangedElements()) {
               elementSet.add(element);
            }
         }
      }
      return elementSet.toArray(new Element[elementSet.size()]);
   }
   
   /**
    * Overrides the position returned by undo; null makes undo report the earliest child position
    * instead.
    */
   public void setBefore(TreePosition bpos)
   {
      mBefore = bpos;
   }
   
   public TreePosition getBefore()
   {
      return mBefore;
   }
}
