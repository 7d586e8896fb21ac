/*
 * Keeps the editor's undo and redo history as two stacks of OperationInfo entries and reports
 * their state to the ActionStateManager after each change. A caller first registers the running
 * edit with setCurrentOperation. addUndo then files it either as a single entry or, after
 * setTyping or setDeleting chose a group type, into an OperationInfoGroup that merges adjacent
 * keystrokes into one ComplexOperation. One temporary entry can sit outside the stacks until
 * makePermanent pushes it or it is reverted. The saved flag on the top entry, together with
 * mLastSaved, decides whether the document counts as modified. The operation trees are also
 * searched to tell whether an element was changed or inserted.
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
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Maintains the undo/redo stack.
 */
public class UndoManager
{
    /**
     * The top of mUndoStack is the next entry to undo; popUndo and popRedo move an entry from one
     * stack to the other rather than copying it.
     */
    private final Stack<OperationInfo> mUndoStack = new Stack<>();
    private final Stack<OperationInfo> mRedoStack = new Stack<>();
    
    private final ActionStateManager mActionManager;
    
    /**
     * Held apart from both stacks, so it counts for neither hasUndo nor the undo title until
     * makePermanent pushes it.
     */
    private OperationInfo mTemporaryOperation;
    /**
     * Set by setCurrentOperation and needed by addUndo, which ignores calls while this is null. It
     * is kept after addUndo while formatter requests are pending, so revertCurrentOperation can
     * take the entry back off the stack.
     */
    private CurrentOperationInfo mCurrentOperation;
    
    /**
     * mGroupType is the group kind requested for the next addUndo and is null again after that
     * call; mGroup is the group later keystrokes of the same kind may extend, and it stays set
     * until clearGroup.
     */
    private OperationInfoGroup mGroup = null;
    private OperationGroupType mGroupType = null;
    
    private UndoAffectedRefResourcesProvider mUndoAffectedRefResourcesProvider;
    private DocumentTemporaryStateProviderProvider mDocumentTemporaryStateProviderProvider;
    /**
     * Entry that markSaved last flagged; it stays set when that entry is undone, which is how
     * isDocumentModified still reports a change on an empty undo stack.
     */
    private OperationInfo mLastSaved = null;
    
    UndoManager(ActionStateManager actionManager) {
        mActionManager = actionManager;
    }
    
    void clear()
    {
        mUndoStack.clear();
        mRedoStack.clear();
        mTemporaryOperation = null;

        // Dropping the group stops the next keystroke from merging into an entry that no longer
        // exists.
        clearGroup();
        mActionManager.setUndoState(false, false);
        // Save state is recomputed because mLastSaved survives clear and a temporary document
        // state may still enable saving.
        mActionManager.setSaveState(isSaveEnabled());
    }
    
    void clearLastSave() {
        mLastSaved = null;
    }
    
    void setTyping(char key) {
        // Only letters and digits request a TYPING group. Other keys leave mGroupType as it is,
        // which after an addUndo is null, so that edit is filed as a single entry that ends the
        // running group.
        if (Utils.isLetter(key) || Character.isDigit(key))
            setGroup(OperationGroupType.TYPING);
    }
    
    void setDeleting(Span span, AbstractPartInstance partInstance, int at) {
        // Looks up the span item at the deletion offset. Only a letter or digit inside a Text item
        // requests a DELETING group, so any other deleted item or character is filed on its own.
        SpanItem item = span.getItems().get(span.getItemIndex(at, partInstance, null));
        if (item instanceof Text) {
            Character c = span.getCharAt(at, partInstance, null);
            
            if (c != null && (Utils.isLetter(c) || Character.isDigit(c)))
                setGroup(OperationGroupType.DELETING);
        }
    }
    
    private void setGroup(OperationGroupType type) {
        mGroupType = type;
        
        // An existing group of the same type is kept so the next edit can extend it. A new group
        // starts empty and is pushed only by addUndo, so switching from TYPING to DELETING starts
        // a fresh group.
        if (mGroup == null || type != mGroup.getType())
            mGroup = new OperationInfoGroup(type, getAffectedResourcesFromProvider());
    }
    
    public void clearGroup() {
        mGroupType = null;
        mGroup = null;
    }
    
    void addUndo(Operation operation) {
        addUndo(operation, false);
    }
    
    void addUndo(Operation operation, boolean partially, boolean hasPendingFormatterRequests) {
        // Without a registered current operation the call does nothing, so setCurrentOperation
        // must come first.
        if (mCurrentOperation != null) {
            // A pending temporary entry is pushed first, so it sits below the new edit and is
            // undone after it.
            makePermanent();
            
            if (mGroupType != null) {
                // A freshly created group is pushed when it gets its first operation. A non-empty
                // group is extended only when shouldBeAdded accepts the new position; otherwise a
                // new group of the same type is pushed above it.
                if (mGroup.isEmpty())
                    mUndoStack.push(mGroup);
                else if (!mGroup.shouldBeAdded(operation)) {
                    mGroup = new OperationInfoGroup(mGroupType, partially, getAffectedResourcesFromProvider());
                    mUndoStack.push(mGroup);
                }
                
                mGroup.addOperation(operation, partially, getAffectedResourcesFromProvider());
                
                // The group may have been flagged by an earlier markSaved; it has now changed, so
                // the flag is cleared and isDocumentModified reports true.
                mGroup.setSaved(false);
                // Each grouped edit needs a new setTyping or setDeleting call, while mGroup itself
                // stays for the next merge.
                mGroupType = null;
            }
            else
                addSingleOperationUndo(operation, partially);
            
            // A new edit invalidates the redo history.
            mRedoStack.clear();
            mActionManager.setUndoState(true, false);
            mActionManager.setSaveState(isSaveEnabled());
            
            // With formatter requests pending, the current operation stays registered and is
            // flagged, so revertCurrentOperation knows its entry is already on the undo stack.
            if (!hasPendingFormatterRequests)
                clearCurrentOperation();
            else
                mCurrentOperation.setPendingFormatterRequests();
        }
    }
    
    void addUndo(Operation operation, boolean partially) {
        addUndo(operation, partially, false);
    }

    private void addSingleOperationUndo(Operation operation, boolean partially) {
        // A single entry ends any running group, so later typing starts a new group instead of
        // extending one that lies below this entry.
        clearGroup();
        mUndoStack.push(new OperationInfo(operation, partially, getAffectedResourcesFromProvider()));
    }
    
    private Set<String> getAffectedResourcesFromProvider() {
        // Without a provider each entry gets its own empty mutable set, which
        // OperationInfoGroup.addOperation may extend.
        return mUndoAffectedRefResourcesProvider == null ? new HashSet<>() : mUndoAffectedRefResourcesProvider.getAffectedRefResources();
    }
    
    public boolean hasUndo() {
        return !mUndoStack.isEmpty();
    }
    
    boolean hasRedo() {
        return !mRedoStack.isEmpty();
    }
    
    /**
     * Removes the last operation from the undo stack, moves it to the redo stack and returns it.
     *
     */
    public OperationInfo popUndo() {
        // Stack.pop throws EmptyStackException when nothing can be undone, so hasUndo must be true
        // before calling.
        OperationInfo result = mUndoStack.pop();
        mRedoStack.push(result);
        
        // Redo is possible right after an undo because the entry was just pushed onto the redo
        // stack.
        mActionManager.setUndoState(!mUndoStack.isEmpty(), true);
        mActionManager.setSaveState(isSaveEnabled());
        
        // A group moved to the redo stack must not be extended by the next keystroke.
        if (result instanceof OperationInfoGroup)
            clearGroup();
        
        return result;
    }
    
    /**
     * Removes the last operation from the redo stack, moves it to the undo stack and returns it.
     *
     */
    OperationInfo popRedo() {
        OperationInfo result = mRedoStack.pop();
        mUndoStack.push(result);
        
        // Undo is possible because the entry was just pushed onto the undo stack.
        mActionManager.setUndoState(true, !mRedoStack.isEmpty());
        mActionManager.setSaveState(isSaveEnabled());
        return result;
    }
    
    /**
     * Returns the last operation of the undo stack and removes it. 
     *
     */
    OperationInfo removeUndo() {
        // Unlike popUndo, the entry is discarded instead of moved to the redo stack.
        OperationInfo result = mUndoStack.pop();
        
        // A discarded group must not receive further typing.
        if (result instanceof OperationInfoGroup)
            clearGroup();
        
        mActionManager.setUndoState(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
        mActionManager.setSaveState(isSaveEnabled());
        return result;
    }
    
    /**
     * Returns the last operation of the redo stack and removes it from it.
     *
     */
    OperationInfo removeRedo() {
        // The entry is dropped and does not return to the undo stack.
        OperationInfo result = mRedoStack.pop();
        
        mActionManager.setUndoState(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
        mActionManager.setSaveState(isSaveEnabled());
        return result;
    }

    public boolean isDocumentModified() {
        // Example: markSaved flags entry A, then typing adds B, so the top is unsaved and the
        // document is modified. Undoing B brings A back to the top, saved, so it is unmodified.
        // Undoing A as well can empty the stack, but mLastSaved still holds A, so the document
        // counts as modified.
        if (hasUndo())
            return !mUndoStack.peek().isSaved();
        
        return mLastSaved != null;
    }

    public boolean isDocumentInTemporaryState() {
        return mDocumentTemporaryStateProviderProvider != null 
                && mDocumentTemporaryStateProviderProvider.isDocumentInTemporaryState();
    }

    
    /**
     * Returns the edit title of the last operation.
     *
     */
    String getUndoTitle() {
        if (hasUndo())
            return mUndoStack.peek().getOperation().getTitle();
        
        return "";
    }
    
    /**
     * Returns the title of the next redo operation.
     *
     */
    String getRedoTitle() {
        if (hasRedo())
            return mRedoStack.peek().getOperation().getTitle();
        
        return "";
    }

    void markSaved()
    {
        // At most one entry carries the saved flag: the previous one is unflagged before the
        // current top is flagged.
        if (mLastSaved != null)
            mLastSaved.setSaved(false);
        
        // With an empty undo stack mLastSaved becomes null, so an unchanged document reads as
        // unmodified.
        if (hasUndo()) {
            OperationInfo peekOperationInfo = mUndoStack.peek();
            peekOperationInfo.setSaved(true);
            mLastSaved = peekOperationInfo;
            
            // Ending the group makes later typing start a new entry, so the flagged entry keeps
            // matching the saved content.
            clearGroup();
        }
        else
            mLastSaved = null;
    }
    
    // --- Temporary operations 
    
    void setLastTemporary()
    {
        if (hasUndo()) {
            // Moves the top undo entry into the temporary slot and replaces any entry already held
            // there without pushing it.
            OperationInfo info = mUndoStack.pop();
            mActionManager.setUndoState(hasUndo(), hasRedo());
            mActionManager.setSaveState(isSaveEnabled());
            
            setTemporary(info);
        }
    }
    
    /**
     * Places temporary operation on the undo stack if defined.
     */
    OperationInfo makePermanent() {
        // Returns the entry now on top, or null when no temporary entry was held.
        if (mTemporaryOperation != null) {
            mUndoStack.push(mTemporaryOperation);
            mTemporaryOperation = null;

            mActionManager.setUndoState(true, hasRedo());
            mActionManager.setSaveState(isSaveEnabled());
            
            return mUndoStack.peek();
        }
        
        return null;
    }
    
    boolean hasTemporary() {
        return mTemporaryOperation != null;
    }
    
    OperationInfo clearTemporary() {
        // Returns the temporary entry without undoing it; revertTemporaryOperation is the variant
        // that undoes.
        OperationInfo info = mTemporaryOperation;
        mTemporaryOperation = null;
        return info;
    }
    
    void setTemporary (OperationInfo info) {
        mTemporaryOperation = info;
    }
    
    void setCurrentOperation(Operation operation, boolean partially, boolean performed) {
        // Replaces any earlier current operation; performed tells revertCurrentOperation whether
        // to undo or redo it.
        mCurrentOperation = new CurrentOperationInfo(operation, partially, getAffectedResourcesFromProvider(), performed);
    }
    
    void clearCurrentOperation() {
        mCurrentOperation = null;
    }
    
    OperationInfo revertCurrentOperation(Element dom) throws OperationFailedException {
        if (mCurrentOperation != null) {
            OperationInfo info = mCurrentOperation;
            
            Operation operation = info.getOperation();
            
            if (mCurrentOperation.isPerformed()) {
                operation.undo(dom);
                
                // mCurrentOperation removed from undo stack if formatting caused by operation has not completed yet
                if (mCurrentOperation.hadPendingFormatterRequests()) {
                    // The entry was pushed by addUndo while formatting was pending, so the stack
                    // top is treated as its entry and dropped instead of moved to redo. If that
                    // top is a group, its earlier operations are pushed back as a new group.
                    OperationInfo removed = mUndoStack.pop();
                    if (removed instanceof OperationInfoGroup)
                        pushGroupWithoutLast((OperationInfoGroup)removed, operation);
                    clearGroup();
                }
                else if (hasUndo() && operation == mUndoStack.peek().getOperation())
                    mRedoStack.push(mUndoStack.pop());
            }
            else {
                operation.redo(dom);
                
                // Likewise, a redone operation returns to the undo stack only if it is the top
                // redo entry.
                if (hasRedo() && operation == mRedoStack.peek().getOperation())
                    mUndoStack.push(mRedoStack.pop());
            }
            
            mActionManager.setUndoState(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
            mActionManager.setSaveState(isSaveEnabled());
            // Both the current operation and any temporary entry are dropped; the temporary one is
            // not undone here.
            clearCurrentOperation();
            clearTemporary();
            
            return info;
        }
        
        return null;
    }
    
    boolean isCurrentOperationSet() {
        return mCurrentOperation != null;
    }
    
    private void pushGroupWithoutLast(OperationInfoGroup group, Operation last) {
        // Nothing is pushed when the group holds fewer than two operations or when its last one is
        // not the given operation. Example: a group of keystrokes a, b, c with c reverted is
        // pushed back as a new group of a and b.
        List<Operation> operations = ((ComplexOperation)group.getOperation()).getOperationList();
        if (operations.size() < 2 || operations.get(operations.size() - 1) != last)
            return;
        // The new group copies the old resource set; the re-added operations contribute empty sets
        // and take the old group's partial flag.
        OperationInfoGroup rest = new OperationInfoGroup(group.getType(), new HashSet<>(group.getAffectedResources()));
        for (Operation op : operations.subList(0, operations.size() - 1))
            rest.addOperation(op, group.isFormattedPartially(), new HashSet<>());
        mUndoStack.push(rest);
    }
    
    void setCurrentOperationFormattedPartially(boolean partially) {
        // Needs a current operation; with none set this throws NullPointerException.
        mCurrentOperation.setFormattedPartially(partially);
    }
    
    OperationInfo revertTemporaryOperation(Element dom) throws OperationFailedException {
        if (mTemporaryOperation != null) {
            Operation operation = mTemporaryOperation.getOperation();
            
            // Only an executed operation is undone; either way the entry is cleared and returned.
            if (operation.isExecuted())
                operation.undo(dom);  
            
            return clearTemporary();
        }
        
        return null;
    }
    
    /**
     * Data class holding information about executed operations.
     *
     */
    public static class OperationInfo {
        private final Operation mOperation;
        private boolean mFormattedPartially;
        private boolean mSaved = false;
        /**
         * Resources reported by the provider when the entry was created; a group adds those of
         * each merged operation.
         */
        private final Set<String> mAffectedResources;
        
        OperationInfo(Operation operation, boolean partially, Set<String> affectedResources) {
            mOperation = operation;
            mFormattedPartially = partially;
            mAffectedResources = affectedResources;
        }
        
        public Operation getOperation() {
            return mOperation;
        }

        boolean isFormattedPartially() {
            return mFormattedPartially;
        }
        
        void setFormattedPartially(boolean partially) {
            mFormattedPartially = partially;
        }
        
        boolean isSaved() {
            return mSaved;
        }
        
        void setSaved(boolean value) {
            mSaved = value;
        }

        public Set<String> getAffectedResources() {
            return mAffectedResources;
        }
    }
    
    public interface UndoAffectedRefResourcesProvider {
    	Set<String> getAffectedRefResources();
    }
    
    /**
     * Data class holding information about the operation currently being processed.
     *
     */
    private static class CurrentOperationInfo extends OperationInfo {
        private final boolean mPerformed;
        /**
         * Set by addUndo when formatter requests were pending; it tells revertCurrentOperation
         * that the entry is already on the undo stack.
         */
        private boolean mHasPendingFormatterRequests = false;

        CurrentOperationInfo (Operation operation, boolean partially, Set<String> affectedResources, boolean performed) {
            super(operation, partially, affectedResources);
            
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
    
    private static class OperationInfoGroup extends OperationInfo {
        private final OperationGroupType mType;

        OperationInfoGroup(OperationGroupType type, Set<String> affectedResources) {
            this(type, false, affectedResources);
        }
        
        OperationInfoGroup(OperationGroupType type, boolean partially, Set<String> affectedResources) {
            // Each group wraps a new ComplexOperation to which merged edits are appended.
            super(new ComplexOperation(false), partially, affectedResources);
            
            mType = type;
            init();
        }
        
        private void init() {
            try {
                // Runs the still empty complex operation with a null element; a failure is only
                // logged, so construction never throws.
                getOperation().execute(null);
            }
            catch (OperationFailedException ex) {
                StaticLoggerFactory.getLogger(this.getClass()).warn(ex.getMessage(), ex);
            }
        }
        
        void addOperation(Operation operation, boolean partially, Set<String> affectedResources) {
            // The group stays partial only while every added operation was. Example: partial first
            // op gives true, a non-partial second gives false, and a partial third keeps false.
            setFormattedPartially(partially && (isFormattedPartially() || isEmpty()));
            
            ((ComplexOperation)getOperation()).addOperation(operation);
            ((ComplexOperation)getOperation()).setInstantiate(getOperation().isInstantiationRequired() || operation.isInstantiationRequired());
            // Merged into this group's own resource set.
            getAffectedResources().addAll(affectedResources);
        }
        
        boolean shouldBeAdded(Operation operation) {
            // The group must not be empty, since its last operation is read without a size check;
            // addUndo only calls this for non-empty groups.
            TreePosition current = operation.getPosition();
            
            List<Operation> operations = ((ComplexOperation)getOperation()).getOperationList();
            TreePosition previous = operations.get(operations.size() - 1).getPosition();
            
            if (current != null && previous != null) {
                switch (mType) {
                case TYPING:
                    // Typing joins when the new position is in the same element one offset after
                    // the last: 5 then 6 joins, while 5 then 5 or 5 then 7 does not.
                    return current.equalElement(previous) && current.getOffset() == previous.getOffset() + 1;
                case DELETING:
                    // Deleting joins in the same element at the same offset (5 then 5) or one
                    // before it (5 then 4); anything else falls through to false.
                    if (current.equalElement(previous) && (current.getOffset() == previous.getOffset() || current.getOffset() + 1 == previous.getOffset()))
                        return true;
                }
            }
            
            return false;
        }
        
        boolean isEmpty() {
            return ((ComplexOperation)getOperation()).isEmpty();
        }
        
        OperationGroupType getType() {
            return mType;
        }
    }
    
    private enum OperationGroupType {
        TYPING, DELETING;
    }

	public boolean isResourceInUndoStack(String resourceUri) {
		// Only the undo stack is searched; redo entries and the temporary entry are not.
		for (OperationInfo operationInfo : mUndoStack) {
			if (operationInfo.getAffectedResources().contains(resourceUri))
				return true;
		}
		return false;
	}

	public void setUndoAffectedRefResourcesProvider(UndoAffectedRefResourcesProvider undoAffectedRefResourcesProvider) {
		mUndoAffectedRefResourcesProvider = undoAffectedRefResourcesProvider;
	}
	
	/**
	 * Determines whether the document at the specified location has been modified in the undo stack.
	 *
	 */
	public boolean isModified(AbstractElement element) {
		// True when any undo entry changed the element itself or one of its descendants.
		for (OperationInfo operationInfo : mUndoStack) {
			if (isModifiedInt(operationInfo.getOperation(), element))
				return true;
		}
		return false;
	}

	private static boolean isModifiedInt(Operation operation, AbstractElement element) {
		if (operation instanceof ComplexOperation) {
			for (Operation suboperation : ((ComplexOperation)operation).getOperationList()) {
				if (isModifiedInt(suboperation, element))
					return true;
			}
			return false;
		}
		
		if (operation instanceof AbstractOperation) {
			Element changedElement = ((AbstractOperation)operation).getChangedElement();
			// Walks from the changed element up through its parents and stops before Root, so a
			// change to a child counts for every ancestor below Root, and Root never matches.
			while (changedElement != null && !(changedElement instanceof Root)) {
				if (element == changedElement)
					return true;
				changedElement = changedElement.getParent();
			}
		}
		return false;
	}

	public boolean isAdded(AbstractElement element) {
		for (OperationInfo operationInfo : mUndoStack) {
			if (isAddedInt(operationInfo.getOperation(), element))
				return true;
		}
		return false;
	}

	private static boolean isAddedInt(Operation operation, AbstractElement element) {
		if (operation instanceof ComplexOperation) {
			// Nested complex operations are searched recursively.
			for (Operation suboperation : ((ComplexOperation)operation).getOperationList()) {
				if (isAddedInt(suboperation, element))
					return true;
			}
		} else if (operation instanceof AbstractElement.InsertOperation) {
			// Works in the opposite direction from isModifiedInt: the element matches when it or
			// any ancestor below Root is the inserted element, so content inside an inserted
			// subtree counts as added.
			Element el = element;
			while (el != null && !(el instanceof Root)) {
				if (el == ((AbstractElement.InsertOperation)operation).getElement())
					return true;
				el = el.getParent();
			}
		}
		return false;
	}

	public void setDocumentTemporaryStateProvider(DocumentTemporaryStateProviderProvider documentTemporaryStateProviderProvider) {
		mDocumentTemporaryStateProviderProvider = documentTemporaryStateProviderProvider;
	}

	public boolean isSaveEnabled() {
		// Saving is enabled for unsaved edits, or when the provider reports a temporary document
		// state.
		return isDocumentModified() || isDocumentInTemporaryState();
	}

	public Operation getCurrentOperation() {
		return mCurrentOperation != null ? mCurrentOperation.getOperation() : null;
	}

	public boolean firstUndoSavedState() {
		// True only when the top undo entry is the one markSaved flagged.
		return Utils.isNotEmpty(mUndoStack) && mUndoStack.peek().isSaved();
	}
	
	public interface DocumentTemporaryStateProviderProvider {
    	boolean isDocumentInTemporaryState();
    }
}
