package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Like a dictionary, keeps a set of numbered stacks used by the MText document reader.
 */
class MTextReaderStack {

    /**
     * The stacks keyed by their number.
     */
    private final HashMap mStacks = new HashMap();

    /**
     * The currently active stack, or null when no stack is active.
     */
    private ArrayList mCurrentStack = null;

    /**
     * Indicates whether a stack is currently active.
     */
    boolean isInsideStack() {
        return mCurrentStack != null;
    }

    /**
     * Activates a stack (creates it when it does so far not exist) identified by the given number.
     */
    void activateStack(int stackNr) {
        Integer key = stackNr;
        // Reactivating an existing number continues that stack, keeping the lines added earlier.
        mCurrentStack = (ArrayList)mStacks.get(key);
        if (mCurrentStack == null) {
            mCurrentStack = new ArrayList();
            mStacks.put(key, mCurrentStack);
        }
    }

    /**
     * Removes all stacks.
     */
    void clearStacks() {
        mStacks.clear();
        mCurrentStack = null;
    }

    /**
     * Needs an active stack. After closeStack, clearStacks or getStack this throws
     * NullPointerException.
     */
    void addStackLine(String line) {
        mCurrentStack.add(line);
    }

    void closeStack() {
        mCurrentStack = null;
    }

    /**
     * Returns null for an unknown number. With clean the stack is removed, and the active stack is
     * always reset.
     */
    ArrayList getStack(int stackNr, boolean clean) {
        Integer key = stackNr;
        ArrayList result = (ArrayList)mStacks.get(key);
        if (clean) {
            mStacks.remove(key);
        }
        mCurrentStack = null;
        return result;
    }
}
