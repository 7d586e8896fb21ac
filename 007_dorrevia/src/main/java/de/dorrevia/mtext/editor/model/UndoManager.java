/*
 * Keeps two stacks of recorded edits for one Document and replays them backward (undo) or forward
 * (redo). addUndo collects each incoming operation into an UndoGroup at the top of the undo stack,
 * starts a new group when the grouping rules require it, and empties the redo stack. undo and redo
 * each move one entry between the stacks and run it inside a document update, while a counter
 * makes isUndoing report true. Carets are saved as arrays indexed by registration order and put
 * back from the operation after each step. beginUpdate and endUpdate nest a counter that keeps one
 * group open across many addUndo calls.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

/**
 * Manager class for undo operations
 */
public class UndoManager {

    /**
     * Entries popped here by undo are pushed onto mRedoList, and redo moves them back, so each
     * entry lives on exactly one of the two stacks.
     */
    private UndoStack mUndoList = new UndoStack();
    private UndoStack mRedoList = new UndoStack();
    private Document mDocument;
    /**
     * Group on top of the undo stack that still accepts operations; null means the next addUndo
     * pushes a fresh group.
     */
    private UndoGroup mCurrentGroup;
    /**
     * A caret's index in this list is its slot in every saved CaretPositionData array, which is
     * why unregisterCaret writes null instead of removing the entry.
     */
    private ArrayList mRegisteredCarets = new ArrayList();
    /**
     * Depth of nested beginUpdate calls; while it is non-zero, addUndo and newUndoLevel leave the
     * open group alone.
     */
    private int mNestingCounter = 0;
    /**
     * Counter rather than flag, so nested undo or redo calls stay reported until the outermost one
     * ends.
     */
    private int mUndoing = 0;
    /**
     * Raised on each push to the undo stack in addUndo and redo, lowered on each pop in undo and
     * dropLastUndo; clear raises it too, and getUndoListSize returns it.
     */
    private int mUndoSize;
    private ArrayList mListeners;


    /**
     * Ids returned by operations from getUndoGroup; outside an update, addUndo keeps an operation
     * in the open group only when both report the same id.
     */
    public static final int UNDO_ATTRIBUTE_CHANGE = 1;
    public static final int UNDO_INSERT_OBJECT = 2;
    public static final int UNDO_INSERT_CHAR = 3;
    public static final int UNDO_INSERT_BLANK = 4;
    public static final int UNDO_INSERT_STRING = 5;
    public static final int UNDO_INSERT_PARAGRAPH_BREAK = 5;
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

    private ArrayList<UndoListener> mUndoListeners;


    UndoManager(Document document) {
        mDocument = document;
        mNestingCounter = 0;
    }

    public boolean isUndoAvailable() {
        return !mUndoList.isEmpty();
    }

    public boolean isRedoAvailable() {
        return !mRedoList.isEmpty();
    }


    public void undo() {
        // Only the previous redo state is captured; fireIfChanged compares it with the state after
        // the pop so listeners hear only real flips.
        boolean prevRedo = isRedoAvailable();

        if (isUndoAvailable()) {
            mUndoSize--;
            UndoRedoOperation op = mUndoList.pop();

            // Carets are read before the undo runs; after it, handleRestoreCaret moves them to the
            // positions stored in op, and these pre-undo positions replace them so a later redo
            // returns the carets here.
            CaretPositionData[] positions = getCaretPositions();

            mDocument.beginUpdate();

            try {
                beginUndoing();
                // The inner finally lowers the undoing counter and the outer one ends the document
                // update, so both are released even if op.undo throws.
                try {
                    op.undo(mDocument);
                } finally {
                    endUndoing();
                }
            } finally {
                mDocument.endUpdate();
            }

            handleRestoreCaret(op);
            op.setCaretPositions(positions);

            mRedoList.push(op);
            // If the open group is the one just undone, it must be closed, or the next addUndo
            // would add into an entry now lying on the redo stack.
            if (op == mCurrentGroup) {
                mCurrentGroup = null;
            }

            newUndoLevel();
            notifyUndoListener(op);
        }

        // true stands for the previous undo state, so a pop that empties the undo stack fires
        // undoStateChanged(false).
        fireIfChanged(true, prevRedo);
    }

    private void notifyUndoListener(UndoRedoOperation op) {
        if (mUndoListeners != null) {
            for (UndoListener listener : mUndoListeners) {
                listener.undoneOperation(op);
            }
        }
    }


    public void redo() {
        boolean prevUndo = isUndoAvailable();

        if (isRedoAvailable()) {
            UndoRedoOperation op = mRedoList.pop();

            // Unlike undo, the caret restore happens inside the update and undoing block, before
            // the document update ends.
            CaretPositionData[] positions = getCaretPositions();

            mDocument.beginUpdate();
            try {
                beginUndoing();
                try {
                    op.redo(mDocument);

                    handleRestoreCaret(op);
                    op.setCaretPositions(positions);
                } finally {
                    endUndoing();
                }
            } finally {
                mDocument.endUpdate();
            }
            mUndoSize++;
            mUndoList.push(op);

            // Closes any open group so operations added after a redo start their own entry instead
            // of joining the redone one.
            newUndoLevel();

            notifyRedoListener(op);
        }

        fireIfChanged(prevUndo, true);
    }

    private void notifyRedoListener(UndoRedoOperation op) {
        if (mUndoListeners != null) {
            for (UndoListener listener : mUndoListeners) {
                listener.redoneOperation(op);
            }
        }
    }

    public int getUndoListSize() {
        return mUndoSize;
    }


    private void beginUndoing() {
        mUndoing++;
    }

    private void endUndoing() {
        mUndoing--;
    }

    /**
     * Checks if actually an undo or redo operation is ongoing.
     *
     * @return <code>true</code> when doing undo or redo else <code>false</code>
     */
    public boolean isUndoing() {
        return mUndoing > 0;
    }

    
    public void addUndo(UndoRedoOperation op) {
        boolean prevUndo = isUndoAvailable();
        boolean prevRedo = isRedoAvailable();

        // Outside an update, a non-forward open group is closed when op is neither group-always
        // nor groupable, or when its group id differs; for example, two groupable alignment
        // changes (id 1) share one group, and a following content move (id 5) starts a new one.
        // The null op from beginUpdate(true) always arrives while updating, so op is never
        // dereferenced here.
        if (!isUpdating() && mCurrentGroup != null && !op.isGroupAlways() &&
                !mCurrentGroup.isGroupForward()) {
            if ((!op.isGroupable()) ||
                    (mCurrentGroup.getUndoGroup() != op.getUndoGroup()))
            {
                mCurrentGroup = null;
            }
        }

        // A new group is pushed right away, even when op is null, and it records caret positions
        // taken at this moment for undo to restore.
        if (mCurrentGroup == null) {
            mCurrentGroup = new UndoGroup();

            CaretPositionData[] positions = getCaretPositions();
            mCurrentGroup.setCaretPositions(positions);

            mUndoSize++;
            mUndoList.push(mCurrentGroup);
        }
        if (op != null) {
            mCurrentGroup.add(op);
            mUndoList.checkLastHuge();
        }

        // Any new operation invalidates the redo history.
        mRedoList.clear();
        fireIfChanged(prevUndo, prevRedo);
    }


    /**
     * Clears all undo and redo data
     */
    public void clear() {
        boolean prevUndo = isUndoAvailable();
        boolean prevRedo = isRedoAvailable();
        mUndoList.clear();
        mRedoList.clear();

        // Dropping the open group makes the next addUndo start on the emptied stack.
        mCurrentGroup = null;
        mUndoSize++;

        fireIfChanged(prevUndo, prevRedo);
    }


    /**
     * Removes the last undo operation
     */
    public void dropLastUndo() {
        boolean prevUndo = isUndoAvailable();
        boolean prevRedo = isRedoAvailable();
        // Cleared before the pop so later operations cannot be added to a group that is no longer
        // on the stack.
        mCurrentGroup = null;
        if (!mUndoList.isEmpty()) {
            mUndoList.pop();
            mUndoSize--;
        }

        mRedoList.clear();

        fireIfChanged(prevUndo, prevRedo);
    }


    
    /**
     * Starts a new undo level for subsequent operations.
     */
    public void newUndoLevel() {
        // Has no effect inside an update or on a group-forward group; those stay open for the next
        // addUndo.
        if (!isUpdating() && mCurrentGroup != null && !mCurrentGroup.isGroupForward()) {
            mCurrentGroup = null;
        }
    }


    void registerCaret(CaretPosition caret) {
        mRegisteredCarets.add(caret);
    }


    /**
     * The slot is kept as null so carets registered later keep their index in previously saved
     * position arrays.
     */
    void unregisterCaret(CaretPosition caret) {
        int idx = mRegisteredCarets.indexOf(caret);
        if (idx > -1) {
            mRegisteredCarets.set(idx, null);
        }
    }


    public void beginUpdate() {
        beginUpdate(false);
    }

    
    /**
     * Begins a (nested) update.
     *
     * @param forceCreation whether an undo group storing the current caret positions
     *            is pushed when none is open.
     */
    public void beginUpdate(boolean forceCreation) {
        // Only the outermost beginUpdate closes a non-forward group, so every operation inside the
        // update goes into one fresh group.
        mNestingCounter++;
        if ((mNestingCounter == 1) && (mCurrentGroup != null) &&
                !mCurrentGroup.isGroupForward())
        {
            mCurrentGroup = null;
        }

        if (forceCreation) {
            addUndo(null);
        }
    }


    public void endUpdate() {
        // Ending an update does not close the group; the next newUndoLevel or non-matching addUndo
        // outside an update does.
        mNestingCounter--;
    }


    boolean isUpdating() {
        return mNestingCounter != 0;
    }


    /**
     * Unregistered slots stay null in the returned array, so its length always equals the number
     * of registrations.
     */
    CaretPositionData[] getCaretPositions() {
        int size = mRegisteredCarets.size();
        CaretPositionData[] positions = new CaretPositionData[size];
        for (int i = 0; i < size; i++) {
            CaretPosition c = (CaretPosition) mRegisteredCarets.get(i);
            if (c != null) {
                positions[i] = c.getCaretPosition();
            }
        }

        return positions;
    }


    void handleRestoreCaret(UndoRedoOperation operation) {
        CaretPositionData[] positions = operation.getCaretPositions();
        // The minimum skips carets registered after the positions were saved; with 3 carets and a
        // saved array of length 2, only the first two are moved.
        int size = Math.min(mRegisteredCarets.size(), positions.length);

        for (int i = 0; i < size; i++) {
            CaretPosition c = (CaretPosition) mRegisteredCarets.get(i);
            if (c != null) {
                c.setCaretPosition(positions[i]);
            }
        }
    }


    /**
     * Adds the specified listener that gets informed about undo state changes.
     *
     * @param listener the listener to add.
     */
    public void addUndoManagerListener(UndoManagerListener listener) {
        // The new listener is called at once with both current states so it starts in sync, and
        // later it hears only changes.
        if (mListeners == null) {
            mListeners = new ArrayList();
        }
        mListeners.add(listener);

        listener.undoStateChanged(this, isUndoAvailable());
        listener.redoStateChanged(this, isRedoAvailable());
    }


    /**
     * Removes the specified undo state listener.
     *
     * @param listener the listener to remove.
     */
    public void removeUndoManagerListener(UndoManagerListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Each availability is compared with its value before the change, and a listener call happens
     * only when it flipped.
     */
    private void fireIfChanged(boolean prevUndoState, boolean prevRedoState) {
        boolean isUndo = isUndoAvailable();
        if (isUndo != prevUndoState) {
            fireUndoStateChanged(isUndo);
        }

        boolean isRedo = isRedoAvailable();
        if (isRedo != prevRedoState) {
            fireRedoStateChanged(isRedo);
        }
    }

    private void fireUndoStateChanged(boolean state) {
        if (mListeners != null) {
            int cnt = mListeners.size();
            for (int i = 0; i < cnt; i++) {
                UndoManagerListener listener = (UndoManagerListener) mListeners.get(i);
                listener.undoStateChanged(this, state);
            }
        }
    }

    private void fireRedoStateChanged(boolean state) {
        if (mListeners != null) {
            int cnt = mListeners.size();
            for (int i = 0; i < cnt; i++) {
                UndoManagerListener listener = (UndoManagerListener) mListeners.get(i);
                listener.redoStateChanged(this, state);
            }
        }
    }
    
    /* ************************************************************************
       *************** Debugging method *****************************************
       ************************************************************************ */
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
     * @return true wenn die nächste Undo-Operation sehr umfangreich ist.
     */
    public boolean isHugeUndo() {
        if (isUndoAvailable()) {
            // The top entry is what the next undo would run, so its size decides the answer.
            return mUndoList.peek().isHuge();
        }
        return false;
    }

    /**
     * @return true wenn die nächste Redo-Operation sehr umfangreich ist.
     */
    public boolean isHugeRedo() {
        if (isRedoAvailable()) {
            return mRedoList.peek().isHuge();
        }
        return false;
    }

    /**
     * @return die letzte durchführbare Undo- bzw. {@code null} wenn es keine gibt.
     */
    public UndoRedoOperation getLastUndoOperation() {
        // The top entry may be the group still open for new operations.
        if ((mUndoList != null) && !mUndoList.isEmpty()) {
            return mUndoList.peek();
        }
        return null;
    }

    /**
     * @return die letzte durchführbare Redo- bzw. {@code null} wenn es keine gibt.
     */
    public UndoRedoOperation getLastRedoOperation() {
        if ((mRedoList != null) && !mRedoList.isEmpty()) {
            return mRedoList.peek();
        }
        return null;
    }

    /**
     * Fügt einen UndoListener hinzu.
     * @param listener ein UndoListener
     */
    public void addUndoListener(UndoListener listener) {
        if (mUndoListeners == null) {
            mUndoListeners = new ArrayList<>();
        }
        mUndoListeners.add(listener);
    }

    /**
     * Löscht einen UndoListener
     * @param listener ein UndoListener, der gelöscht werden soll
     */
    public void removeUndoListener(UndoListener listener) {
        if (mUndoListeners != null) {
            mUndoListeners.remove(listener);
        }
    }

}
