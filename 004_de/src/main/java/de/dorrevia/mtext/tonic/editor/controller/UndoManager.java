/*
 * Keeps the undo and redo history of document operations as two stacks of OperationInfo entries,
 * and reports undo, redo and save availability to the ActionStateManager after each change. An
 * edit is first registered with setCurrentOperation and only reaches the undo stack when addUndo
 * is called. Consecutive letter or digit typing or deleting at adjacent offsets can be merged into
 * one OperationInfoGroup entry, which stays referenced by mGroup and is filled in place. One entry
 * can be held aside as a temporary operation and later pushed back or reverted. A saved flag on
 * the top entry marks the save point used by isDocumentModified.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class UndoManager {
  /**
   * Kind of edit an OperationInfoGroup merges; a new group is started whenever the requested kind
   * differs from the current group's.
   */
  private enum OperationGroupType {
    TYPING, DELETING
  }

  /**
   * Undo entries; popUndo moves the top entry to mRedoStack and popRedo moves it back, so an entry
   * is on at most one stack at a time.
   */
  private final Stack<OperationInfo> mUndoStack = new Stack<OperationInfo>();
  private final Stack<OperationInfo> mRedoStack = new Stack<OperationInfo>();

  private final ActionStateManager mActionManager;
  /**
   * Entry held off the undo stack by setLastTemporary or setTemporary; makePermanent pushes it
   * back and revertTemporaryOperation undoes it.
   */
  private OperationInfo mTemporaryOperation;
  /**
   * Operation announced by setCurrentOperation; addUndo does nothing while this is null.
   */
  private CurrentOperationInfo mCurrentOperation;

  /**
   * The group currently being extended; once pushed, the same object is also on the undo stack, so
   * adding to it changes that stack entry.
   */
  private OperationInfoGroup mGroup = null;
  /**
   * Group kind requested for the next addUndo; addUndo resets it to null, so each grouped edit
   * must request it again through setTyping or setDeleting.
   */
  private OperationGroupType mGroupType = null;

  private UndoAffectedRefResourcesProvider mUndoAffectedRefResourcesProvider;
  private DocumentTemporaryStateProviderProvider mDocumentTemporaryStateProviderProvider;

  /**
   * Entry last marked as saved, kept even after it is undone so the saved flag can be cleared on
   * the next save.
   */
  private OperationInfo mLastSaved = null;

  /**
   * One undo entry: the operation, whether it was only partly formatted, and the resource names
   * collected when it was recorded.
   */
  public static class OperationInfo {
    private final Operation mOperation;
    private boolean mFormattedPartially;
    /**
     * True only on the entry that was on top of the undo stack at the last markSaved.
     */
    private boolean mSaved = false;
    private final Set<String> mAffectedResources;

    OperationInfo(final Operation operation, final boolean formattedPartially, final Set<String> affectedResources) {
      mOperation = operation;
      mFormattedPartially = formattedPartially;
      mAffectedResources = affectedResources;
    }

    public Operation getOperation() {
      return mOperation;
    }

    boolean isFormattedPartially() {
      return mFormattedPartially;
    }

    void setFormattedPartially(final boolean formattedPartially) {
      mFormattedPartially = formattedPartially;
    }

    boolean isSaved() {
      return mSaved;
    }

    void setSaved(final boolean saved) {
      mSaved = saved;
    }

    public Set<String> getAffectedResources() {
      return mAffectedResources;
    }
  }

  /**
   * Entry for the operation announced by setCurrentOperation; performed tells
   * revertCurrentOperation whether to undo or redo it.
   */
  private static class CurrentOperationInfo extends OperationInfo {
    private final boolean mPerformed;
    /**
     * Set by addUndo when the entry stays pending after being pushed, so revertCurrentOperation
     * pops it instead of moving it to redo.
     */
    private boolean mHasPendingFormatterRequests = false; 

    CurrentOperationInfo(final Operation operation, final boolean formattedPartially,
        final Set<String> affectedResources, final boolean performed) {
      super(operation, formattedPartially, affectedResources);
      mPerformed = performed;
    }

    public void setPendingFormatterRequests() {
      mHasPendingFormatterRequests = true;
    }
    
    public boolean hadPendingFormatterRequests() {
      return mHasPendingFormatterRequests;
    }

    boolean isPerformed() {
      return mPerformed;
    }
  }

  /**
   * Entry whose operation is a ComplexOperation that collects the merged edits of one typing or
   * deleting run.
   */
  private static class OperationInfoGroup extends OperationInfo {
    private final OperationGroupType mType;

    OperationInfoGroup(final OperationGroupType type, final Set<String> affectedResources) {
      this(type, false, affectedResources);
    }

    OperationInfoGroup(final OperationGroupType type, final boolean formattedPartially,
        final Set<String> affectedResources) {
      super(new ComplexOperation(false), formattedPartially, affectedResources);
      mType = type;
      init();
    }

    /**
     * Executes the still empty complex operation with a null element; a failure is only logged, so
     * construction never throws.
     */
    private void init() {
      try {
        getOperation().execute(null);
      } catch (OperationFailedException e) {
        StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
      }
    }

    /**
     * Appends the edit and merges its resource names into the group's set; the instantiate flag
     * becomes true once any added operation requires instantiation.
     */
    void addOperation(final Operation operation, final boolean formattedPartially, Set<String> affectedResources) {
      // The group stays partly formatted only while every added edit was: an empty group takes the
      // edit's value, and once false it stays false.
      setFormattedPartially(formattedPartially && (isFormattedPartially() || isEmpty()));
      ((ComplexOperation) getOperation()).addOperation(operation);
      ((ComplexOperation) getOperation()).setInstantiate(getOperation().isInstantiationRequired() ||
          operation.isInstantiationRequired());
      getAffectedResources().addAll(affectedResources);
    }

    /**
     * Compares the edit with the last one in the group, so the group must not be empty; addUndo
     * only calls this on a non-empty group.
     */
    boolean shouldBeAdded(final Operation operation) {
      TreePosition current = operation.getPosition();
      List<Operation> operations = ((ComplexOperation) getOperation()).getOperationList();
      TreePosition previous = operations.get(operations.size() - 1).getPosition();
      // Without both positions adjacency cannot be checked, so the edit starts a new group.
      if (current == null || previous == null) {
        return false;
      }
      switch (mType) {
        case TYPING:
          // Typing continues when the offset grows by one in the same element, e.g. previous
          // offset 4 and current offset 5.
          if (current.equalElement(previous) && current.getOffset() == previous.getOffset() + 1) {
            return true;
          }
          break;
        case DELETING:
          // Deleting continues at the same offset or one lower in the same element, e.g. previous
          // 5 with current 5 or 4.
          if (current.equalElement(previous) &&
              (current.getOffset() == previous.getOffset() || current.getOffset() + 1 == previous.getOffset())) {
            return true;
          }
      }
      return false;
    }

    boolean isEmpty() {
      return ((ComplexOperation) getOperation()).isEmpty();
    }

    OperationGroupType getType() {
      return mType;
    }
  }

  UndoManager(final ActionStateManager actionManager) {
    mActionManager = actionManager;
  }

  /**
   * Drops all history and any temporary entry and group, but keeps mLastSaved, so
   * isDocumentModified can still report true.
   */
  void clear() {
    mUndoStack.clear();
    mRedoStack.clear();
    mTemporaryOperation = null;
    clearGroup();
    mActionManager.setUndoState(false, false);
    mActionManager.setSaveState(isSaveEnabled());
  }
  
  void clearLastSave() {
    mLastSaved = null;
  }

  /**
   * Only letters and digits request a typing group; for any other key nothing changes, so the next
   * addUndo records a single entry unless a group kind is still pending.
   */
  void setTyping(final char key) {
    if (Utils.isLetter(key) || Character.isDigit(key)) {
      setGroup(OperationGroupType.TYPING);
    }
  }

  /**
   * Requests a deleting group only when the item at index is Text and its character there is a
   * letter or digit.
   */
  void setDeleting(final Span span, final AbstractPartInstance helper, final int index) {
    SpanItem item = span.getItems().get(span.getItemIndex(index, helper, null));
    if (item instanceof Text) {
      Character c = span.getCharAt(index, helper, null);
      if (c != null && (Utils.isLetter(c) || Character.isDigit(c))) {
        setGroup(OperationGroupType.DELETING);
      }
    }
  }

  /**
   * Keeps the existing group when its kind matches, so a run of typing keeps extending one entry;
   * a different kind replaces it with a new empty group.
   */
  private void setGroup(final OperationGroupType type) {
    mGroupType = type;
    if (mGroup == null || type != mGroup.getType()) {
      Set<String> affectedResources = getAffectedResourcesFromProvider();
      mGroup = new OperationInfoGroup(type, affectedResources);
    }
  }

  public void clearGroup() {
    mGroupType = null;
    mGroup = null;
  }

  void addUndo(final Operation operation) {
    addUndo(operation, false);
  }

  /**
   * Records the current operation as either part of the pending group or a single entry, then
   * clears redo because a new edit invalidates it.
   */
  void addUndo(final Operation operation, final boolean formattedPartially, boolean hasPendingFormatterRequests) {
    if (mCurrentOperation != null) {
      // A held temporary entry is pushed first so it stays below the new edit.
      makePermanent();
      if (mGroupType != null) {
        // A fresh group is pushed on first use and then filled in place through the same
        // reference. An edit that does not continue the group, or that has pending formatter
        // requests, pushes a new group of the same type.
        if (mGroup.isEmpty()) {
          mUndoStack.push(mGroup);
        } else if (hasPendingFormatterRequests || !mGroup.shouldBeAdded(operation)) {
          Set<String> affectedResources = getAffectedResourcesFromProvider();
          mGroup = new OperationInfoGroup(mGroupType, formattedPartially, affectedResources);
          mUndoStack.push(mGroup);
        }
        Set<String> affectedResources = getAffectedResourcesFromProvider();
        mGroup.addOperation(operation, formattedPartially, affectedResources);
        mGroup.setSaved(false);
        mGroupType = null;
      } else {
        addSingleOperationUndo(operation, formattedPartially);
      }
      mRedoStack.clear();
      mActionManager.setUndoState(true, false);
      mActionManager.setSaveState(isSaveEnabled());
      // With pending formatter requests the current operation is kept and flagged, so a later
      // revertCurrentOperation removes this entry again.
      if (!hasPendingFormatterRequests) {
    	  clearCurrentOperation();
      } else {
    	  mCurrentOperation.setPendingFormatterRequests();    	  
      }
    }
  }
  
  void addUndo(final Operation operation, final boolean formattedPartially) {  
    addUndo(operation, formattedPartially, false);
  }    

  /**
   * Ends any group, so a later grouped edit cannot be merged into an entry that lies below this
   * one.
   */
  private void addSingleOperationUndo(final Operation operation, final boolean formattedPartially) {
    clearGroup();
    mUndoStack.push(new OperationInfo(operation, formattedPartially, getAffectedResourcesFromProvider()));
  }

  /**
   * Asks the provider on every call; without a provider each entry gets its own empty set.
   */
  private Set<String> getAffectedResourcesFromProvider() {
    return mUndoAffectedRefResourcesProvider == null ? new HashSet<String>() : mUndoAffectedRefResourcesProvider
        .getAffectedRefResources();
  }

  public boolean hasUndo() {
    return !mUndoStack.isEmpty();
  }

  boolean hasRedo() {
    return !mRedoStack.isEmpty();
  }

  /**
   * The undo stack must not be empty, since Stack.pop then throws EmptyStackException.
   */
  public OperationInfo popUndo() {
    OperationInfo result = mUndoStack.pop();
    mRedoStack.push(result);
    mActionManager.setUndoState(!mUndoStack.isEmpty(), true);
    mActionManager.setSaveState(isSaveEnabled());
    // The group entry now sits on the redo stack, so it must not be extended by further typing.
    if (result instanceof OperationInfoGroup) {
      clearGroup();
    }
    return result;
  }

  OperationInfo popRedo() {
    OperationInfo result = mRedoStack.pop();
    mUndoStack.push(result);
    mActionManager.setUndoState(true, !mRedoStack.isEmpty());
    mActionManager.setSaveState(isSaveEnabled());
    return result;
  }

  /**
   * Discards the top entry without making it redoable.
   */
  OperationInfo removeUndo() {
    OperationInfo result = mUndoStack.pop();
    mActionManager.setUndoState(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
    mActionManager.setSaveState(isSaveEnabled());
    // Ends the group when its entry is the one removed.
    if (result == mGroup) {
      clearGroup();
    }
    return result;
  }

  OperationInfo removeRedo() {
    OperationInfo result = mRedoStack.pop();
    mActionManager.setUndoState(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
    mActionManager.setSaveState(isSaveEnabled());
    return result;
  }

  /**
   * Modified when the top entry is not the saved one.
   */
  public boolean isDocumentModified() {
    if (hasUndo()) {
      return !mUndoStack.peek().isSaved();
    } else if (mLastSaved != null) {
      return true;
    } 
    return false;
  }
  
  public boolean isDocumentInTemporaryState() { 
    if (mDocumentTemporaryStateProviderProvider != null && mDocumentTemporaryStateProviderProvider.isDocumentInTemporaryState()) {
     return true;
    }
    
    return false;
  }  
  
  String getUndoTitle() {
    if (hasUndo()) {
      return mUndoStack.peek().getOperation().getTitle();
    }
    return "";
  }

  String getRedoTitle() {
    if (hasRedo()) {
      return mRedoStack.peek().getOperation().getTitle();
    }
    return "";
  }

  /**
   * Moves the saved flag to the current top entry, so at most one entry carries it.
   */
  void markSaved() {
    if (mLastSaved != null) {
      mLastSaved.setSaved(false);
    }
    if (hasUndo()) {
      OperationInfo peekOperationInfo = mUndoStack.peek();
      peekOperationInfo.setSaved(true);
      mLastSaved = peekOperationInfo;
      // Ends the group so later typing starts a new entry instead of changing the one marked as
      // saved.
      clearGroup();
    } else {
      mLastSaved = null;
    }
  }

  /**
   * Takes the top entry off the undo stack and holds it as the temporary operation.
   */
  void setLastTemporary() {
    if (hasUndo()) {
      OperationInfo info = mUndoStack.pop();
      mActionManager.setUndoState(hasUndo(), hasRedo());
      mActionManager.setSaveState(isSaveEnabled());
      setTemporary(info);
    }
  }

  /**
   * Returns the pushed entry, or null when no temporary entry was held.
   */
  OperationInfo makePermanent() {
    if (mTemporaryOperation != null) {
      mUndoStack.push(mTemporaryOperation);
      mTemporaryOperation = null;
      mActionManager.setUndoState(true, hasRedo());
      mActionManager.setSaveState(isSaveEnabled());
      // mTemporaryOperation has been cleared, so return the entry just pushed
      return mUndoStack.peek();
    }
    return null;
  }

  boolean hasTemporary() {
    if (mTemporaryOperation != null) {
      return true;
    }
    return false;
  }

  OperationInfo clearTemporary() {
    OperationInfo info = mTemporaryOperation;
    mTemporaryOperation = null;
    return info;
  }

  void setTemporary(final OperationInfo info) {
    mTemporaryOperation = info;
  }

  void setCurrentOperation(final Operation operation, final boolean formattedPartially, final boolean performed) {
    Set<String> affectedResources = getAffectedResourcesFromProvider();
    mCurrentOperation = new CurrentOperationInfo(operation, formattedPartially, affectedResources, performed);
  }

  void clearCurrentOperation() {
    mCurrentOperation = null;
  }

  /**
   * Undoes a performed current operation or redoes an unperformed one on dom, and moves its entry
   * between the stacks when it is found on top, compared by operation identity. Any temporary
   * entry is then dropped without being reverted.
   */
  OperationInfo revertCurrentOperation(final Element dom) throws OperationFailedException {
    if (mCurrentOperation != null) {
      OperationInfo info = mCurrentOperation;
      Operation operation = info.getOperation();
      if (mCurrentOperation.isPerformed()) {
        operation.undo(dom);
        // This entry was pushed by addUndo but left pending, so it is removed outright rather than
        // made redoable.
        if (mCurrentOperation.hadPendingFormatterRequests()) {
          if (mUndoStack.pop() == mGroup) {
            clearGroup();
          }
        } else if (hasUndo() && operation == mUndoStack.peek().getOperation()) {
          mRedoStack.push(mUndoStack.pop());
        }
      } else {
        // An unperformed operation is reapplied and its entry returns from redo to undo.
        operation.redo(dom);
        if (hasRedo() && operation == mRedoStack.peek().getOperation()) {
          mUndoStack.push(mRedoStack.pop());
        }
      }
      mActionManager.setUndoState(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
      mActionManager.setSaveState(isSaveEnabled());
      clearCurrentOperation();
      clearTemporary();
      return info;
    }
    return null;
  } 
  
  boolean isCurrentOperationSet() {
    if (mCurrentOperation != null) {
      return true;
    }
    return false;
  }  

  /**
   * Must only be called while a current operation is set.
   */
  void setCurrentOperationFormattedPartially(final boolean formattedPartially) {
    mCurrentOperation.setFormattedPartially(formattedPartially);
  }

  /**
   * Undoes the temporary operation only if it was executed, then releases it and returns the
   * entry.
   */
  OperationInfo revertTemporaryOperation(final Element dom) throws OperationFailedException {
    if (mTemporaryOperation != null) {
      Operation operation = mTemporaryOperation.getOperation();
      if (operation.isExecuted()) {
        operation.undo(dom);
      }
      return clearTemporary();
    }
    return null;
  }
  
  public interface UndoAffectedRefResourcesProvider {
    Set<String> getAffectedRefResources();
  }
  
  public interface DocumentTemporaryStateProviderProvider {
    boolean isDocumentInTemporaryState();
  }
  
  /**
   * Scans every undo entry, including the resource sets merged into groups.
   */
  public boolean isResourceInUndoStack(String resourceUri) {    
    for (OperationInfo operationInfo : mUndoStack) {
      if (operationInfo.getAffectedResources().contains(resourceUri)) {    
        return true;
      }
    }
    
    return false;
  }
  
  public void setUndoAffectedRefResourcesProvider(UndoAffectedRefResourcesProvider undoAffectedRefResourcesProvider) {
    mUndoAffectedRefResourcesProvider = undoAffectedRefResourcesProvider;
  }
  
  public boolean isModified(final AbstractElement element) {
    for (OperationInfo operationInfo : mUndoStack) {
      final Operation operation = operationInfo.getOperation();
      if (isModifiedInt(operation, element)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Descends into complex operations; for a plain operation, walks from its changed element up
   * through its parents, stopping before Root, so an element counts as modified when it is the
   * changed element or one of its ancestors.
   */
  private static boolean isModifiedInt(final Operation operation, final AbstractElement element) {
    if (operation instanceof ComplexOperation) {
        for (Operation suboperation : ((ComplexOperation)operation).getOperationList()) {
          if (isModifiedInt(suboperation, element)) {
            return true;
          }
        }
        return false;
      }
    
    if (operation instanceof AbstractOperation) {
      for (Element changedElement = ((AbstractOperation)operation).getChangedElement(); changedElement != null && !(changedElement instanceof Root); changedElement = changedElement.getParent()) {
        if (element == changedElement) {
          return true;
        }
      }
    }
    
    return false;
  }  
  
  public boolean isAdded(final AbstractElement element) {
    for (OperationInfo operationInfo : mUndoStack) {
      final Operation operation = operationInfo.getOperation();
      if (isAddedInt(operation, element)) {
        return true;
      }
    }
    
    return false;
  }
  
  private static boolean isAddedInt(final Operation operation, final AbstractElement element) {
    if (operation instanceof ComplexOperation) {
      for (Operation suboperation : ((ComplexOperation)operation).getOperationList()) {
        if (isAddedInt(suboperation, element)) {
          return true;
        }
      }
      return false;
    }
  
    // Walks upward from the queried element, so it counts as added when it or any ancestor below
    // Root is the inserted element.
    if (operation instanceof AbstractElement.InsertOperation) {
      for (Element el = element; el != null && !(el instanceof Root); el = el.getParent()) {
        if (el == ((AbstractElement.InsertOperation)operation).getElement()) {
          return true;
        }
      }
    }
    
    return false;
  }    
  
  public void setDocumentTemporaryStateProvider(DocumentTemporaryStateProviderProvider documentTemporaryStateProviderProvider) {
    mDocumentTemporaryStateProviderProvider = documentTemporaryStateProviderProvider;
  }
  
  /**
   * Saving is offered when the document is modified or the provider reports a temporary state.
   */
  public boolean isSaveEnabled() {    
    if (!isDocumentModified() && !isDocumentInTemporaryState()) {
      return false;
    }
    
    return true;
  }
  
  public Operation getCurrentOperation() {
    if (mCurrentOperation != null) {
      return mCurrentOperation.getOperation();
    }
    
    return null;
  }
  
  /**
   * True when the top undo entry is the one marked at the last save.
   */
  public boolean firstUndoSavedState() {
    if (Utils.isNotEmpty(mUndoStack) && mUndoStack.peek().isSaved()) {
      return true;
    }
    
    return false;
  }  
}
