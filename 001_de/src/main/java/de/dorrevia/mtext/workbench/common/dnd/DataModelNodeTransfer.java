package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for data model nodes dragged within the workbench. The
 * dragged object (a {@link DataModelDragSourceData}) is held by the single instance while the drag
 * runs.
 */
public class DataModelNodeTransfer extends SimpleObjectTransfer {
    private static final DataModelNodeTransfer INSTANCE = new DataModelNodeTransfer();

    /** The name is unique for this run, so drags from another program are not taken. */
    private static final String TYPE_NAME = "DataModelNodeTransfer" + System.currentTimeMillis() + ":" //$NON-NLS-1$ //$NON-NLS-2$
            + INSTANCE.hashCode();

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private DataModelNodeTransfer() {
    }

    public static DataModelNodeTransfer getInstance() {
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
