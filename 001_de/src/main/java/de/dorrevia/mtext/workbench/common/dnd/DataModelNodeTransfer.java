package de.dorrevia.mtext.workbench.common.dnd;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for data model nodes dragged within the workbench. The
 * dragged object (a {@link DataModelDragSourceData}) is held by the single instance while the drag
 * runs.
 */
public class DataModelNodeTransfer extends RunLocalObjectTransfer {
    private static final DataModelNodeTransfer INSTANCE = new DataModelNodeTransfer();

    private DataModelNodeTransfer() {
        super("DataModelNodeTransfer"); //$NON-NLS-1$
    }

    public static DataModelNodeTransfer getInstance() {
        return INSTANCE;
    }
}
