package de.dorrevia.mtext.workbench.datamapping.editors;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for an item dragged out of a tree within this workbench (a
 * tree item or the node it shows). The object itself stays in this instance; only the type name
 * goes to the system, so the object can be dropped within this run only.
 */
public abstract class SimpleTreeItemTransfer extends ByteArrayTransfer {
    /** The dragged object */
    private Object mObject;

    /**
     * @return the id of the type registered for this transfer
     */
    protected abstract int getTypeId();

    /**
     * @return the name of the type registered for this transfer
     */
    protected abstract String getTypeName();

    protected int[] getTypeIds() {
        return new int[] { getTypeId() };
    }

    protected String[] getTypeNames() {
        return new String[] { getTypeName() };
    }

    protected void javaToNative(Object object, TransferData transferData) {
        mObject = object;
        // The type name marks the drag; the receiver takes the object from this instance.
        super.javaToNative(getTypeName().getBytes(), transferData);
    }

    protected Object nativeToJava(TransferData transferData) {
        Object bytes = super.nativeToJava(transferData);
        if (bytes instanceof byte[] && getTypeName().equals(new String((byte[]) bytes))) {
            return mObject;
        }
        return null;
    }
}
