package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag target adapter the DraagAndDrop enabler implements to populate
 * contained <code>ISyntaxElement</code>s from a tree viewer.
 * 
 * 
 */
public class SyntaxTreeDropTargetAdapter extends ViewerDropAdapter implements DropTargetListener {

	/**
	 * 
	 * @param viewer
	 *            a value of type Viewer
	 */
	public SyntaxTreeDropTargetAdapter(Viewer viewer) {
		super(viewer);

		// Hovering over a node during a drag does not expand it.
		setExpandEnabled(false);
	}

	/**
	 * 
	 * @param target
	 *            a value of type ISyntaxElement
	 * @param source
	 *            a value of type ISyntaxElement
	 * @param currentLocation
	 *            a value of type int
	 * @return a value of type boolean
	 */
	private boolean canDragTo(ISyntaxElement target, ISyntaxElement source, final int currentLocation) {
		// Drops only reorder children inside one parent. BEFORE and AFTER need a different
		// sibling, and ON needs the source's own parent. Any other location is refused.
		switch (currentLocation) {
			case LOCATION_BEFORE:
			case LOCATION_AFTER:
				if (source.getParent() == target.getParent() && source != target) {
					return true;
				}

				break;

			case LOCATION_ON:
				if (source.getParent() == target) {
					return true;
				}

				break;
		}

		return false;
	}

	/**
	 * @param data
	 *            a value of type Object
	 */
	public boolean performDrop(Object data) {
		// validateDrop has already accepted every source, so parent is the sources' common parent.
		final ISyntaxElement target = (ISyntaxElement) getCurrentTarget();
		final ISyntaxElement parent;

		if (getCurrentLocation() == LOCATION_ON) {
			parent = target;
		} else {
			parent = target.getParent();
		}

		final IStructuredSelection selection = (IStructuredSelection) data;

		for (final Iterator i = selection.iterator(); i.hasNext();) {
			final ISyntaxElement source = (ISyntaxElement) i.next();

			// Move the source relative to the target
			int index = parent.indexOf(source);
			int targetIndex = parent.indexOf(target);

			// Example: dropping a AFTER c in [a, b, c] calls moveChild(0, 3). An ON drop passes
			// target index 0.
			switch (getCurrentLocation()) {
				case LOCATION_AFTER:
					targetIndex++;
					break;

				case LOCATION_ON:
					targetIndex = 0;
					break;
			}

			parent.moveChild(index, targetIndex);
			source.destroy();
		}

		parent.fullUpdate();

		final TreeViewer viewer = (TreeViewer) getViewer();

		// Refreshes the structure without updating labels, then expands two levels so the moved
		// children show.
		viewer.refresh(parent, false);
		viewer.expandToLevel(parent, 2);

		return true;
	}

	/**
	 * 
	 * @param target
	 *            a value of type Object
	 * @param operation
	 *            a value of type int
	 * @param transferType
	 *            a value of type TransferData
	 * @return a value of type boolean
	 */
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		if (!LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
			return false;
		}

		if (!(target instanceof ISyntaxElement)) {
			return false;
		}

		final ISyntaxElement newParent = (ISyntaxElement) target;
		final ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();

		if (!(selection instanceof IStructuredSelection)) {
			return false;
		}

		// An empty selection has nothing to move.
		if (selection.isEmpty()) {
			return false;
		}

		for (final Iterator i = ((IStructuredSelection) selection).iterator(); i.hasNext();) {
			final Object next = i.next();

			// Every item is checked, and one failure rejects the whole drop.
			if (!(next instanceof ISyntaxElement)) {
				return false;
			}

			if (!canDragTo(newParent, (ISyntaxElement) next, getCurrentLocation())) {
				return false;
			}
		}

		return true;
	}

}
