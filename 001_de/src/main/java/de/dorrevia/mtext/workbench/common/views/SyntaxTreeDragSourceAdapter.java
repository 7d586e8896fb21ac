package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Drag source adapter the DraagAndDrop enabler implements to drag
 * contained <code>ISyntaxElement</code>s from a tree viewer.
 * 
 * 
 */
public class SyntaxTreeDragSourceAdapter extends DragSourceAdapter {

	private final ISelectionProvider mSelectionProvider;

	/**
	 * 
	 * @param selectionProvider
	 *            a value of type ISelectionProvider
	 */
	public SyntaxTreeDragSourceAdapter(ISelectionProvider selectionProvider) {
		mSelectionProvider = selectionProvider;
	}

	/**
	 * 
	 * @param node
	 *            a value of type ISyntaxElement
	 * @return a value of type boolean
	 */
	private boolean canDrag(ISyntaxElement node) {
		// Only dialog field nodes may be dragged.
		if (node instanceof AbstractFieldSyntax) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param event
	 *            a value of type DragSourceEvent
	 */
	public void dragStart(DragSourceEvent event) {
		final DragSource dragSource = (DragSource) event.widget;
		final Control control = dragSource.getControl();

		// The drag starts only from the focused control, so the selection read next belongs to
		// what the user is acting on.
		if (control != control.getDisplay().getFocusControl()) {
			event.doit = false;
			return;
		}

		// The cast requires a selection provider that yields structured selections.
		final IStructuredSelection selection = (IStructuredSelection) mSelectionProvider.getSelection();
		if (selection.isEmpty()) {
			event.doit = false;
			return;
		}

		final Iterator i = selection.iterator();

		// All or nothing: one element that is not a draggable syntax element cancels the whole
		// drag.
		while (i.hasNext()) {
			final Object next = i.next();

			if (next instanceof ISyntaxElement) {
				if (canDrag((ISyntaxElement) next)) {
					continue;
				}
			}

			event.doit = false;

			return;
		}

		// The selection travels through LocalSelectionTransfer, which only works within this
		// process; dragSetData and the drop target read it back from there.
		LocalSelectionTransfer.getTransfer().setSelection(selection);
		event.doit = true;
	}

	/**
	 * 
	 * @param event
	 *            a value of type DragSourceEvent
	 */
	public void dragSetData(DragSourceEvent event) {
		if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
			event.data = LocalSelectionTransfer.getTransfer().getSelection();
			return;
		}
	}

	/**
	 * 
	 * @param event
	 *            a value of type DragSourceEvent
	 */
	public void dragFinished(DragSourceEvent event) {
		super.dragFinished(event);
	}

}
