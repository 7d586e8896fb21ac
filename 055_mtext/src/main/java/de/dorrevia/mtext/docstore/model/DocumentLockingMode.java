/*
 * Typesafe set of document locking modes. The private constructor means only NOT_LOCKED and
 * EXCLUSIVE exist, so modes can be compared by reference, and getLockingMode maps a stored int
 * back to one of them.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;

public class DocumentLockingMode {

    protected static final int LOCKING_MODE_NOT_LOCKED = 0;
    protected static final int LOCKING_MODE_EXCLUSIVE = 1;
    protected int modeValue;

    public static final DocumentLockingMode NOT_LOCKED = new DocumentLockingMode(LOCKING_MODE_NOT_LOCKED);
    public static final DocumentLockingMode EXCLUSIVE = new DocumentLockingMode(LOCKING_MODE_EXCLUSIVE);

    private DocumentLockingMode(int value) {
        modeValue = value;
    }

    public int getModeValue() {
        return modeValue;
    }

    public static DocumentLockingMode getLockingMode(int modeValue) throws InvalidArgumentException {
        switch (modeValue) {
            case LOCKING_MODE_NOT_LOCKED:
                return(NOT_LOCKED);
            case LOCKING_MODE_EXCLUSIVE:
                return(EXCLUSIVE);
            default:
                // Any int other than 0 or 1 is rejected rather than mapped to a default mode.
                throw new InvalidArgumentException(modeValue + " is not valid locking mode value.");
        }
    }
}
