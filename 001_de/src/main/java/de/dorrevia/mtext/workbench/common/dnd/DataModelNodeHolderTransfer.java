// Written from its callers (the data model and metadata editors' copy and paste).
package de.dorrevia.mtext.workbench.common.dnd;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for a copied data model node or node instance (an
 * IDataModelNodeHolder) on the clipboard. The object is held by the single instance, so it can
 * only be pasted within this run.
 */
public class DataModelNodeHolderTransfer extends RunLocalObjectTransfer {
    private static final DataModelNodeHolderTransfer INSTANCE = new DataModelNodeHolderTransfer();

    private DataModelNodeHolderTransfer() {
        super("DataModelNodeHolderTransfer"); //$NON-NLS-1$
    }

    public static DataModelNodeHolderTransfer getDNDInstance() {
        return INSTANCE;
    }
}
