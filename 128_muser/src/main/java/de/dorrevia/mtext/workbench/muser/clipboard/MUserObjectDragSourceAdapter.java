/*
 * Lets a structured viewer start a drag only when its selection is non-empty and holds nothing but
 * MUserObject elements. At drag start that selection and the event time are stored in the shared
 * LocalSelectionTransfer, dragSetData hands the same selection out when the transfer's type is
 * requested, and dragFinished clears both, so no selection is left behind after the drag.
 */
package de.dorrevia.mtext.workbench.muser.clipboard;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drag adapter of the user administration views: drags the selected user objects as the local
 * selection, which {@link MUserObjectDropTargetAdapter} takes on the drop target.
 */
public class MUserObjectDragSourceAdapter extends DragSourceAdapter
{
	private final StructuredViewer mViewer;

	public MUserObjectDragSourceAdapter(StructuredViewer viewer)
	{
		mViewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event)
	{
		ISelection selection = mViewer.getSelection();
		event.doit = isUserObjectSelection(selection);
		if (event.doit)
		{
			LocalSelectionTransfer.getTransfer().setSelection(selection);
			// The event time is an int; masking with 0xFFFFFFFFL reads it as unsigned, so a time
			// above Integer.MAX_VALUE does not turn into a negative long.
			LocalSelectionTransfer.getTransfer().setSelectionSetTime(event.time & 0xFFFFFFFFL);
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event)
	{
		if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType))
			event.data = LocalSelectionTransfer.getTransfer().getSelection();
	}

	@Override
	public void dragFinished(DragSourceEvent event)
	{
		LocalSelectionTransfer.getTransfer().setSelection(null);
		LocalSelectionTransfer.getTransfer().setSelectionSetTime(0);
	}

	private static boolean isUserObjectSelection(ISelection selection)
	{
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
			return false;
		// A single element of another type makes the whole selection undraggable.
		for (Iterator<?> elements = ((IStructuredSelection) selection).iterator(); elements.hasNext();)
		{
			if (!(elements.next() instanceof MUserObject))
				return false;
		}
		return true;
	}
}
