package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides methods to handle undo. Undo support is necessary to make sure that
 * previous states (operations) can be undone.
 * <p>
 * The Undo-Manager works with registered carets to get the current caret
 * positions and to restore them during undo and redo.<br>
 * In the UndoManager two stacks for the undo and redo operations are maintained
 * which represent the Undo History.
 * <p>
 * Undoable operations are added with the method addUndo(). Each of these added
 * operations cause the undo list to grow. However, if an operation is added to
 * the undo list, a redo of the previous undo operation has no sense, therefore
 * all elements in the redo list are removed.
 * <p>
 * Each operation has an operation indicator which determines if it can be
 * groupable. A new group is started if such a groupable operation type doesn't
 * fit into the current group anymore. This makes it possible that e.g. a
 * sequence of single typed letters is undone in one step. Therefore a group of
 * undo operations of the same operation type is created and handled as single
 * instances when undoing.
 */

public class UndoManager {

    /**
     * Untyped list of UndoManagerListener, created on the first add.
     */
    private ArrayList mListeners;

    private ArrayList<UndoListener> mUndoListeners;

    /**
     * Slot i corresponds to entry i of every stored CaretPositionData array; unregisterCaret
     * therefore nulls slots instead of removing them.
     */
    private ArrayList mRegisteredCarets = new ArrayList();

    private UndoStack mUndoList = new UndoStack();

    private UndoStack mRedoList = new UndoStack();

    private Document mDocument;

    /**
     * Maintain a pointer to the current group operation.
     */
    private UndoGroup mCurrentGroup;

    /**
     * With nesting, only the outermost update transaction is considered.
     * Every update (a single UI update action) is handled as a single operation,
     * thus making it undoable at once.
     */
    private int mNestingCounter = 0;

    /** Greater than zero while an undo or redo is performed. */
    private int mUndoing = 0;

    /** Counter of undo entries, adjusted whenever the undo stack changes. */
    private int mUndoSize;

    public static final int UNDO_ATTRIBUTE_CHANGE = 1;

    public static final int UNDO_INSERT_OBJECT = 2;

    public static final int UNDO_INSERT_CHAR = 3;

    public static final int UNDO_INSERT_BLANK = 4;

    public static final int UNDO_INSERT_PARAGRAPH_BREAK = 5;

    /**
     * UNDO_INSERT_STRING and UNDO_SECTION_PROPERTY_CHANGE share the value 5 with
     * UNDO_INSERT_PARAGRAPH_BREAK, so addUndo treats all three as the same undo group.
     */
    public static final int UNDO_INSERT_STRING = UNDO_INSERT_PARAGRAPH_BREAK;

    public static final int UNDO_INDENT_CHANGE = 6;

    public static final int UNDO_TABS_CHANGE = 7;

    public static final int UNDO_PARAGRAPH_PROPERTY_CHANGE = 8;

    public static final int UNDO_IMAGE_PROPERTY_CHANGE = 9;

    public static final int UNDO_SECTION_PROPERTY_CHANGE = 5;

    public static final int UNDO_TABLE_CELL_PROPERTY_CHANGE = 10;

    public static final int UNDO_AFP_PAGE_OBJECT_PROPERTY_CHANGE = 11;

    public static final int UNDO_SET_DATA_PROVIDER = 12;

    public static final int UNDO_FORM_FIELD = 13;

    public static final int UNDO_CHECKBOX_FIELD = 14;

    public static final int UNDO_RADIOBUTTON_FIELD = 15;

    public static final int UNDO_COMBOBOX_FIELD = 16;

    public static final int UNDO_AUTO_CORRECTION = 17;

    /**
     * Create an UndoManager for a document.
     * @param document the (abstract) document for which undo operations are defined.
     */
    UndoManager(Document document) {
        mDocument = document;
        mNestingCounter = 0;
    }

    /**
     * @return true if there is an operation that can be undone.
     */
    public boolean isUndoAvailable() {
        return !mUndoList.isEmpty();
    }

    /**
     * @return true if there is an operation that can be redone.
     */
    public boolean isRedoAvailable() {
        return !mRedoList.isEmpty();
    }

    /**
     * Undo the last operation performed.
     */
    public void undo() {
        // Only the redo state is sampled before the change; the undo state is passed to
        // fireIfChanged as true below.
        final boolean prevRedo = isRedoAvailable();

        if (isUndoAvailable()) {
            mUndoSize--;
            final UndoRedoOperation operation = mUndoList.pop();

            // Register the caret position before the Undo is performed:

            CaretPositionData[] caretPositions = getCaretPositions();
            mDocument.beginUpdate();
            try {
                // Undo the critical action:
                beginUndoing();
                // The nested finally blocks keep the undoing counter and the document update
                // balanced even if the operation throws.
                try {
                    operation.undo(mDocument);
                }
                finally {
                    endUndoing();
                }
            }
            finally {
                mDocument.endUpdate();
            }

            // Restore the caret pos that was at the time when the action was
            // originally performed:
            handleRestoreCaret(operation);

            // Save the (new) caret pos to be able to later redo the action:
            operation.setCaretPositions(caretPositions);
            mRedoList.push(operation);
            if (operation == mCurrentGroup) {
                mCurrentGroup = null;
            }

            // Close the current group after an undo:
            newUndoLevel();

            notifyUndoListener(operation);
        }
        // Because the previous undo state is passed as true, undo-state listeners fire whenever
        // the undo list is empty afterwards.
        fireIfChanged(true, prevRedo);
    }

    private void notifyUndoListener(UndoRedoOperation operation) {
        if (mUndoListeners != null) {
            final Iterator<UndoListener> it = mUndoListeners.iterator();
            while (it.hasNext()) {
                final UndoListener listener = it.next();
                listener.undoneOperation(operation);
            }
        }
    }

    /**
     * Redo the operation that was undone last.
     */
    public void redo() {
        final boolean prevUndo = isUndoAvailable();

        if (isRedoAvailable()) {
            final UndoRedoOperation operation = mRedoList.pop();
            CaretPositionData[] caretPositions = getCaretPositions();

            mDocument.beginUpdate();
            try {
                // Redo the critical action :
                beginUndoing();
                // Unlike undo, the caret is restored inside the undoing phase. The order matters:
                // the stored positions are applied first, then replaced by those captured before
                // the redo.
                try {
                    operation.redo(mDocument);

                    // Handle the caret position: restore the position from
                    // the redo operation, then store the previous current
                    // position for the undo:
                    handleRestoreCaret(operation);
                    operation.setCaretPositions(caretPositions);
                }
                finally {
                    endUndoing();
                }
            }
            finally {
                mDocument.endUpdate();
            }

            // Register the redone operation in the undo list again:
            mUndoSize++;
            mUndoList.push(operation);
            newUndoLevel();

            notifyRedoListener(operation);
        }
        // Because the previous redo state is passed as true, redo-state listeners fire whenever
        // the redo list is empty afterwards.
        fireIfChanged(prevUndo, true);
    }

    private void notifyRedoListener(UndoRedoOperation operation) {
        if (mUndoListeners != null) {
            final Iterator<UndoListener> it = mUndoListeners.iterator();
            while (it.hasNext()) {
                final UndoListener listener = it.next();
                listener.redoneOperation(operation);
            }
        }
    }

    /**
     * @return the number of distinct undo operations or groups
     * (not its single components).
     */
    public int getUndoListSize() {
        return mUndoSize;
    }

    /**
     * Increments the counter of running undo or redo operations.
     */
    private void beginUndoing() {
        mUndoing++;
    }

    /**
     * Decrements the counter of running undo or redo operations.
     */
    private void endUndoing() {
        mUndoing--;
    }

    /**
     * @return true while an Undo or Redo operation is performed.
     */
    public boolean isUndoing() {
        if (mUndoing > 0)
            return true;
        return false;
    }

    /**
     * Adds an undoable operation to the undo list. The undo
     * operation is either grouped or a new group is started.
     *
     * @param operation
     *            the operation to undo.
     */
    public void addUndo(UndoRedoOperation operation) {

        final boolean prevUndo = isUndoAvailable();
        final boolean prevRedo = isRedoAvailable();

        // Grouping example: two typed letters share undo group 3 and go into one group. A
        // following paragraph property change (group 8) closes that group unless the group is
        // group-forward. While updating, a group is never closed here.
        if (! isUpdating()) {
            // In a non-updating phase the current undo group is a candidate
            // to close it. In an updating phase, this is not possible since
            // changes to several elements should not be splitted into several
            // undo groups.
            // Each new operation can be forced to be forbidden to add to an
            // existing undo group by using the isGroupable() method of
            // UndoRedoOperation.
            if (mCurrentGroup != null && ! operation.isGroupAlways() && ! mCurrentGroup.isGroupForward()) {
                // Close the current group if an operation type appears that is
                // not groupable or with a group operation that performed
                // another undo operation type before :
                //   - Group of inserted letters
                //   - Group of deleted letters
                if (! operation.isGroupable() || mCurrentGroup.getUndoGroup() != operation.getUndoGroup()) {
                    mCurrentGroup = null;
                }
            }
        }

        // A null operation only makes sure a group exists and has its caret positions recorded;
        // beginUpdate(true) relies on this.
        if (mCurrentGroup == null) {
            // Maintain a pointer to the current group operation:
            mCurrentGroup = new UndoGroup();

            // Register the caret positions each time that a new group is
            // created in order to restore them for undo. Only the positions
            // from the time when the group is created are kept:
            CaretPositionData[] caretPositions = getCaretPositions();
            mCurrentGroup.setCaretPositions(caretPositions);
            mUndoSize++;
            mUndoList.push(mCurrentGroup);
        }

        if (operation != null) {
            mCurrentGroup.add(operation);
            mUndoList.checkLastHuge();
        }

        // Delete the current redo operation, as
        // the next undo operation starts a new Undo History :
        mRedoList.clear();

        fireIfChanged(prevUndo, prevRedo);
    }

    /**
     * Clear the undo and redo lists.
     */
    public void clear() {
        boolean prevUndo = isUndoAvailable();
        boolean prevRedo = isRedoAvailable();

        // After a clear, nothing can be undone or redone and the current group is always closed.
        mUndoList.clear();
        mRedoList.clear();
        mCurrentGroup = null;
        mUndoSize++;

        fireIfChanged(prevUndo, prevRedo);
    }

    /**
     * Drop the last undo entry and the complete redo list.
     */
    public void dropLastUndo() {
        boolean prevUndo = isUndoAvailable();
        boolean prevRedo = isRedoAvailable();

        // Reset first so that the next addUndo cannot append to the group that is being dropped.
        mCurrentGroup = null;
        if (! mUndoList.isEmpty()) {
            mUndoList.pop();
            mUndoSize--;
        }
        mRedoList.clear();
        fireIfChanged(prevUndo, prevRedo);
    }

    /**
     * Start a new batch of operation of the same type by creating a new
     * UndoGroup. This will close / finish the current group.
     */
    public void newUndoLevel() {
        // Don't close current group if an operation consists of multiple
        // changes (i.e. updating views) :
        if (! isUpdating() && mCurrentGroup != null && ! mCurrentGroup.isGroupForward()) {
            // If operation doesn't support forwarding sub operation type,
            // the current group is dropped, so that following operations
            // are undo-redone separately :
            mCurrentGroup = null;
        }
    }

    /**
     * Register a caret.
     * @param caretPosition the caret to register.
     */
    void registerCaret(CaretPosition caretPosition) {
        mRegisteredCarets.add(caretPosition);
    }

    /**
     * Unregister a caret.
     * @param caretPosition the caret to unregister.
     */
    void unregisterCaret(CaretPosition caretPosition) {
        // The slot is kept as null so that the indices of the later carets still match the stored
        // position arrays.
        int idx = mRegisteredCarets.indexOf(caretPosition);
        if (idx > -1) {
            mRegisteredCarets.set(idx, null);
        }
    }

    /**
     * A series of user actions can form a single logical Undo operation
     * which modifies the doc only via several atomic undoable operations.
     * E.g. deleting a block of text can consist of deleting a sequence of characters.
     * If an undo of such an action is performed, all constituent actions must be
     * performed, i.e. the full undo is atomic.
     * beginUpdate() marks the beginning of such a group of undoable sub operations;
     * all operations added while isUpdating is 'true' are put into the same group.
     * When the operation is finished, endUpdate() must be called.
     *
     * @see #endUpdate()
     */
    public void beginUpdate() {
        beginUpdate(false);
    }

    /**
     * Each call must be matched by an endUpdate; while the counter is not zero, addUndo and
     * newUndoLevel never close the current group.
     */
    public void beginUpdate(boolean handleUndoGroup) {
        mNestingCounter++;

        // Only the outermost update closes a group that is not group-forward, so every operation
        // of the update lands in one new group.
        if (mNestingCounter == 1) {
            if (mCurrentGroup != null && ! mCurrentGroup.isGroupForward()) {
                // Close the existing group before entering the outermost
                // update:
                mCurrentGroup = null;
            }
        }

        if (handleUndoGroup) {
            // No operation added yet, but start a group so that the caret
            // positions are stored before any operation is added:
            addUndo(null);
        }
    }

    /**
     * Handle end of an update of the text model.
     * @see #beginUpdate()
     * @see UndoManager#isUpdating
     */
    public void endUpdate() {
        // Does not close the group. The next addUndo or newUndoLevel outside an update decides
        // whether it is closed.
        mNestingCounter--;
    }

    /**
     * @return true as long as changes to the text model is performed by a sub
     * operation of the current group operation.
     */
    boolean isUpdating() {
        if (mNestingCounter != 0)
            return true;
        return false;
    }

    /**
     * Returns the current positions of the registered carets.
     * @return the caret positions at the moment this method is called.
     */
    CaretPositionData[] getCaretPositions() {
        // One entry per slot, including unregistered ones, which stay null.
        final CaretPositionData[] result = new CaretPositionData[mRegisteredCarets.size()];
        final int cnt = mRegisteredCarets.size();
        for (int i = 0; i < cnt; i++) {
            CaretPosition caret = (CaretPosition) mRegisteredCarets.get(i);
            if (caret != null) {
                result[i] = caret.getCaretPosition();
            }
        }
        return result;
    }

    /**
     * Sets the caret positions stored in the operation to the registered carets.
     *
     * @param operation the operation to undo or redo.
     * @see UndoManager#redo
     * @see UndoManager#undo
     */
    void handleRestoreCaret(UndoRedoOperation operation) {
        final CaretPositionData[] caretPositions = operation.getCaretPositions();

        // The lengths can differ when carets were registered after the positions were stored; only
        // the common prefix is restored.
        final int cnt = Math.min(mRegisteredCarets.size(), caretPositions.length);
        for (int i = 0; i < cnt; i++) {
            CaretPosition caretPosition = (CaretPosition) mRegisteredCarets.get(i);
            if (caretPosition != null) {
                caretPosition.setCaretPosition(caretPositions[i]);
            }
        }
    }

    /**
     * Adds an UndoManagerListener to this UndoManager. When the state of the
     * UndoManager is changed, the listener will be fired.
     *
     * @param listener the listener that should be added.
     */
    public void addUndoManagerListener(UndoManagerListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList();
        }
        mListeners.add(listener);
        // Reports the current state right away, so a new listener starts in sync without waiting
        // for a change.
        listener.undoStateChanged(this, isUndoAvailable());
        listener.redoStateChanged(this, isRedoAvailable());
    }

    /**
     * Removes the specified UndoManagerLister from this UndoManager.
     *
     * @param listener the listener to be removed.
     */
    public void removeUndoManagerListener(UndoManagerListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Fire the Undo and Redo listeners for states that have changed.
     * @param prevUndo the state of undo before the change.
     * @param prevRedo the state of redo before the change.
     */
    private void fireIfChanged(boolean prevUndo, boolean prevRedo) {
        // Each listener kind fires only on an actual transition of its state compared with the
        // passed previous value.
        boolean isUndo = isUndoAvailable();
        if (isUndo != prevUndo) {
            fireUndoStateChanged(isUndo);
        }

        boolean isRedo = isRedoAvailable();
        if (isRedo != prevRedo) {
            fireRedoStateChanged(isRedo);
        }
    }

    /**
     * Fires the UndoState if a listener is set.
     *
     * @param state the stat of the undo operation.
     */
    private void fireUndoStateChanged(boolean state) {
        if (mListeners != null) {
            final int cnt = mListeners.size();
            for (int i = 0; i < cnt; i++) {
                UndoManagerListener listener = (UndoManagerListener) mListeners.get(i);
                listener.undoStateChanged(this, state);
            }
        }
    }

    /**
     * Fires the RedoState if a listener is set.
     *
     * @param state the stat of the redo operation.
     */
    private void fireRedoStateChanged(boolean state) {
        if (mListeners != null) {
            final int cnt = mListeners.size();
            for (int i = 0; i < cnt; i++) {
                UndoManagerListener listener = (UndoManagerListener) mListeners.get(i);
                listener.redoStateChanged(this, state);
            }
        }
    }

    /**
     * Returns the undo/redo history as text.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Undo:\n");
        result.append(mUndoList);

        result.append("Redo:\n");
        result.append(mRedoList);
        return result.toString();
    }

    /**
     * @return true if the next undo operation is huge.
     */
    public boolean isHugeUndo() {
        if (isUndoAvailable()) {
            // Looks only at the top entry, which is the whole group the next undo would apply.
            final UndoRedoOperation operation = (UndoRedoOperation) mUndoList.peek();
            return operation.isHuge();
        }
        return false;
    }

    /**
     * @return true if the next redo operation is huge.
     */
    public boolean isHugeRedo() {
        if (isRedoAvailable()) {
            final UndoRedoOperation operation = (UndoRedoOperation) mRedoList.peek();
            return operation.isHuge();
        }
        return false;
    }

    /**
     * Retrieves the operation on top of the undo list.
     * @return the next operation to undo or null.
     */
    public UndoRedoOperation getLastUndoOperation() {
        if (mUndoList != null && ! mUndoList.isEmpty()) {
            return mUndoList.peek();
        }
        return null;
    }

    /**
     * Retrieves the operation on top of the redo list.
     * @return the next operation to redo or null.
     */
    public UndoRedoOperation getLastRedoOperation() {
        if (mRedoList != null && ! mRedoList.isEmpty()) {
            return mRedoList.peek();
        }
        return null;
    }

    /**
     * Adds an UndoListener to this UndoManager. The listener is notified
     * after each undo and redo of an operation.
     * @param listener the listener that should be added.
     */
    public void addUndoListener(UndoListener listener) {
        if (mUndoListeners == null) {
            mUndoListeners = new ArrayList<UndoListener>();
        }
        mUndoListeners.add(listener);
    }

    /**
     * Removes the specified UndoLister from this UndoManager.
     * @param listener the listener to be removed.
     */
    public void removeUndoListener(UndoListener listener) {
        if (mUndoListeners != null) {
            mUndoListeners.remove(listener);
        }
    }
}
