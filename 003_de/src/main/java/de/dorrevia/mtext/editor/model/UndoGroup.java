/*
 * Bundles sub operations into one undo step that undoes them in reverse order and redoes them in
 * the order they were added. Each one therefore acts on the document state it was recorded
 * against. The group's undo group is that of the last added operation that is not always
 * groupable. The group counts as huge above 100 entries or when any member is huge. It is
 * group-forward only when every member is.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public class UndoGroup extends AbstractUndoOperation implements UndoRedoOperation {

    private static final int HUGE_OPERATION_LIMIT = 100;

    /**
     * Raw list whose elements are UndoRedoOperation instances in insertion order; every reader
     * casts them back.
     */
    private ArrayList mOperations = new ArrayList();

    /**
     * Stays 0 until an operation that is not always groupable is added.
     */
    private int mUndoGroup = 0;

    UndoGroup() {
        super(false);
    }

    void add(UndoRedoOperation operation) {
        // The operation must be non-null, since it is queried before it is stored.
        if (! operation.isGroupAlways()) {
            // The undo-group is taken from the last added operation that
            // isn't always groupable:
            mUndoGroup = operation.getUndoGroup();
        }
        mOperations.add(operation);
    }

    @Override
    public void executeUndo(Document document) {
        final int cnt = mOperations.size();
        for (int i = cnt - 1; i >= 0; i--) {
            final UndoRedoOperation operation = (UndoRedoOperation) mOperations.get(i);
            operation.undo(document);
        }
    }

    @Override
    public void executeRedo(Document document) {
        final int cnt = mOperations.size();
        for (int i = 0; i < cnt; i++) {
            final UndoRedoOperation operation = (UndoRedoOperation) mOperations.get(i);
            operation.redo(document);
        }
    }

    @Override
    public int internalGetUndoGroup() {
        return mUndoGroup;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append('(');
        int i = 0;
        final int cnt = mOperations.size();
        boolean insertString = false;
        for (; i < cnt; i++) {
            final UndoRedoOperation operation = (UndoRedoOperation) mOperations.get(i);

            // Runs of consecutive UndoInsertChar entries print as one string. For example, 'a',
            // 'b', then X gives "(UndoInsertChar: ab", a newline, "X)" and a newline.
            if (operation instanceof UndoInsertChar) {
                if (! insertString) {
                    result.append("UndoInsertChar: ");
                    insertString = true;
                }
                result.append(((UndoInsertChar)operation).getChar());
            } else {
                if (insertString)
                    result.append('\n');
                insertString = false;
                result.append(operation.toString());
            }
        }
        result.append(')');
        result.append('\n');
        return result.toString();
    }

    @Override
    public boolean isHuge() {
        final int count = mOperations.size();
        // With the limit of 100, a group of 101 entries is huge without checking its members.
        if (count > HUGE_OPERATION_LIMIT)
            return true;
        for (int i = 0; i < count; i++) {
            final UndoRedoOperation operation = (UndoRedoOperation) mOperations.get(i);
            if (operation.isHuge())
                return true;
        }
        return false;
    }

    /**
     * @return the number of sub operations.
     */
    public int size() {
        return mOperations.size();
    }

    public boolean isEmpty() {
        if (mOperations.size() == 0)
            return true;
        return false;
    }

    @Override
    public boolean isGroupForward() {
        // An empty group passes this check and returns true.
        final int count = mOperations.size();
        for (int i = 0; i < count; i++) {
            final UndoRedoOperation operation = (UndoRedoOperation) mOperations.get(i);
            if (! operation.isGroupForward()) {
                return false;
            }
        }
        return true;
    }

}
