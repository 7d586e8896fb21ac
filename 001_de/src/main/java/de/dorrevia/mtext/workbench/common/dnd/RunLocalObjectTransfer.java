package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * A {@link SimpleObjectTransfer} whose type is registered under a name unique for this run, so
 * drags and clipboard contents from another program are not taken: the dragged or copied object
 * stays in the transfer's single instance and can only be dropped or pasted within this run.
 */
public abstract class RunLocalObjectTransfer extends SimpleObjectTransfer {
    private final String mTypeName;

    private final int mTypeId;

    /**
     * @param typePrefix the start of the registered type name, the subclass's name
     */
    protected RunLocalObjectTransfer(String typePrefix) {
        mTypeName = typePrefix + System.currentTimeMillis() + ":" + hashCode(); //$NON-NLS-1$
        mTypeId = registerType(mTypeName);
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] { mTypeId };
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] { mTypeName };
    }
}
