// Written from its callers (the data model and metadata editors' copy and paste).
package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for a copied data model node or node instance (an
 * IDataModelNodeHolder) on the clipboard. The object is held by the single instance, so it can
 * only be pasted within this run.
 */
public class DataModelNodeHolderTransfer extends SimpleObjectTransfer {
    private static final DataModelNodeHolderTransfer INSTANCE = new DataModelNodeHolderTransfer();

    /** The name is unique for this run, so contents from another program are not taken. */
    private static final String TYPE_NAME = "DataModelNodeHolderTransfer" + System.currentTimeMillis() + ":" //$NON-NLS-1$ //$NON-NLS-2$
            + INSTANCE.hashCode();

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private DataModelNodeHolderTransfer() {
    }

    public static DataModelNodeHolderTransfer getDNDInstance() {
        return INSTANCE;
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }
}
