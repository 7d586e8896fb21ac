package de.dorrevia.mtext.workbench.forms.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop target adapter for the drag and drop functionality in the
 * graphics view.
 * 
 *
 */
public class GraphicsViewDropAdapter extends ViewerDropAdapter {
	private FormsDesignerGraphicsView mGraphicsView;

	/**
	 * Create the adapter, it needs to have a reference to
	 * the view on which it should work.
	 * 
	 * @param viewer the viewer for preparing the dnd (drag and drop) operation
	 * @param graphicsView reference to the containing editor
	 */
	protected GraphicsViewDropAdapter(Viewer viewer,
			FormsDesignerGraphicsView graphicsView) {
		super(viewer);
		mGraphicsView = graphicsView;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#performDrop(java.lang.Object)
	 */
	public boolean performDrop(Object data) {
		List<ISyntaxElement> selectedElements = GraphicsViewUtils
				.getSelectedElements(getViewer().getSelection());

		GraphicsViewProvider provider = mGraphicsView.getProvider();

		int location = getCurrentLocation();

		// we only support dropping on objects, if we have no
		// explicit dropping position in the tree
		if (data == null) {
			// Falls back to the element under the cursor.
			data = getCurrentTarget();
		}

		if (data instanceof ISyntaxElement) {
			ISyntaxElement element = (ISyntaxElement) data;

			int operation = getCurrentOperation();
			// Copy only when the operation contains the copy bit; otherwise copy is false.
			boolean copy = (operation & DND.DROP_COPY) != 0;

			// parent of target is required
			ISyntaxElement parent;
			// use successor for calculating position, if elements shall
			// be inserted and not added directly
			ISyntaxElement successor;

			// Before and after insert into the target's parent ahead of successor; on makes the
			// target the parent with no successor.
			if (LOCATION_AFTER == location) {
				parent = element.getParent();
				successor = provider.getSuccessor(element);
			} else if (LOCATION_BEFORE == location) {
				parent = element.getParent();
				successor = element;
			} else if (LOCATION_ON == location) {
				parent = element;
				successor = null;
			} else {
				// dropping on a specific location not supported
				// -> do nothing
				return false;
			}

			// insert element in model
			provider.dropElements(selectedElements, parent, successor, copy);
			// update tree display
			getViewer().refresh();

			return true;
		}
		// Targets that are not syntax elements are rejected.
		return false;
	}

	/**
	 * Check if selected elements can be dropped on the
	 * current location.
	 * @return true, if drop will be allowed, false otherwise
	 */
	public boolean validateDrop(Object target, int operation,
			TransferData transferType) {
		List<ISyntaxElement> selectedElements = GraphicsViewUtils
				.getSelectedElements(getViewer().getSelection());

		// Requires at least one selected element, all sharing one parent, since that parent is
		// compared with the target below.
		boolean result = selectedElements.size() > 0
				&& GraphicsViewUtils.hasSameParent(selectedElements);

		if (result) {
			ISyntaxElement currentParent = selectedElements.get(0).getParent();

			switch (getCurrentLocation()) {
			case LOCATION_AFTER:
			case LOCATION_BEFORE:
				// allow to drop before/after elements having the same parent as the
				// selected elements or (should) elements of the same type (class),
				// which is used in the generic parent class.
				ISyntaxElement parent = (target instanceof ISyntaxElement) ? ((ISyntaxElement) target)
						.getParent()
						: null;
				// A null or non-syntax target has no parent and is rejected.
				result = parent != null && (currentParent.equals(parent)
						|| currentParent.getClass().equals(parent.getClass()));
				break;
			case LOCATION_ON:
				// allow to drop on elements of the same type (class), which is used as parent class
				result = (currentParent.equals(target) 
						|| currentParent.getClass().equals(target.getClass()));
				break;
			default:
				// we do not support dropping anywhere else
				return false;
			}
		}

		return result;
	}
}
