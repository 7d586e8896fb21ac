/*
 * Turns data model drops into GEF requests. Each drop event with data fills a DropDataModelRequest
 * with the dragged DataModelDragSourceData and the drop location. The policy of the target edit
 * part then builds the command from that request. The drop operation is forced to copy on drag
 * over and whenever the operation changes.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

public class DataModelTransferDropTargetListener extends AbstractTransferDropTargetListener
{
    public DataModelTransferDropTargetListener(EditPartViewer viewer, Transfer xfer)
    {
        super(viewer, xfer);
    }

    protected void updateTargetRequest()
    {
        DropTargetEvent evt = getCurrentEvent();
        // Events without data leave the transfer object and location of the request as they were.
        if (evt.data != null)
        {
            DropDataModelRequest req = (DropDataModelRequest) getTargetRequest();

            // The transfer must deliver a DataModelDragSourceData; any other payload fails this
            // cast.
            req.setTransferObject((DataModelDragSourceData) evt.data);
            req.setLocation(getDropLocation());
        }
    }

    protected Request createTargetRequest()
    {
        return new DropDataModelRequest();
    }

    /**
     * I don't need to know this; just give me the default feedback.
     */
    @Override
	protected void handleDragOperationChanged()
    {
        // Copy is forced whatever modifier keys the user holds, so a drop never moves the source
        // node.
        getCurrentEvent().detail = DND.DROP_COPY;
        super.handleDragOperationChanged();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#handleDragOver()
     */
    @Override
	protected void handleDragOver()
    {
        getCurrentEvent().detail = DND.DROP_COPY;
        // Expand and scroll feedback lets the user reach collapsed or off-screen targets while
        // hovering.
        getCurrentEvent().feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
        super.handleDragOver();
    }
}
