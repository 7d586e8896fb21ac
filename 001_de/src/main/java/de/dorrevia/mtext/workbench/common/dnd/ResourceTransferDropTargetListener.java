/*
 * Bridges an SWT drop onto a GEF viewer by creating a DropResourceRequest and filling it from the
 * current drop event. The request is then routed by the GEF base listener to the edit part under
 * the cursor, where DropResourceEditPolicy turns it into a command.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Listens for dropped resources
 */
public class ResourceTransferDropTargetListener extends AbstractTransferDropTargetListener {

	public ResourceTransferDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#updateTargetRequest()
	 */
	protected void updateTargetRequest() {
		DropTargetEvent evt = getCurrentEvent();

		// When the event carries no data, the request keeps its earlier resources and location.
		if (evt.data != null) {
			DropResourceRequest req = (DropResourceRequest) getTargetRequest();
			// Assumes the transfer delivers an IResource array; other data would throw a
			// ClassCastException.
			req.setResources((IResource[]) evt.data);
			req.setLocation(getDropLocation());
		}
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#createTargetRequest()
	 */
	protected Request createTargetRequest() {
		return new DropResourceRequest();
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#handleDragOperationChanged()
	 */
	protected void handleDragOperationChanged() {
		super.handleDragOperationChanged();
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#handleDragOver()
	 */
	protected void handleDragOver() {
		// Set before the superclass call so the viewer scrolls and expands tree items while
		// dragging.
		getCurrentEvent().feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
		super.handleDragOver();
	}
}
