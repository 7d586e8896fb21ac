/*
 * Bridges JFace viewer drag and drop to an MUserDropListener. validateDrop turns down a drag over
 * a row unless every dragged element passes the listener's canDragTo check. performDrop hands the
 * whole non-empty selection plus the current target to the listener's performDrop. Both methods
 * take the current target and location from the base adapter, which tracks them while the drag
 * moves.
 */
package de.dorrevia.mtext.workbench.muser.clipboard;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop adapter to inform an {@link MUserDropListener} when objects are dragged
 * and dropped on a target.
 */
public class MUserObjectDropTargetAdapter extends ViewerDropAdapter implements DropTargetListener
{
	/**
	 * Receives every validity check and every drop; it is set once in the constructor.
	 */
	private MUserDropListener mMUserDropListener;

	/**
	 * Constructor.
	 * 
	 * @param viewer
	 *            the viewer
	 * @param listener
	 *            receiver of the drop events
	 */
	public MUserObjectDropTargetAdapter(Viewer viewer, MUserDropListener listener)
	{
		super(viewer);
		mMUserDropListener = listener;
	}

	@Override
	public boolean performDrop(Object data)
	{
		if (data instanceof IStructuredSelection)
		{
			IStructuredSelection selection = (IStructuredSelection) data;
			if (selection.isEmpty())
			{
				return false;
			}

			// The target comes from the base adapter's tracked state, not from data, so it is the
			// row the drop landed on.
			return mMUserDropListener.performDrop(selection, getCurrentTarget());
		}
		return false;
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType)
	{
		// Only drags carried by LocalSelectionTransfer are considered; any other transfer type
		// falls through to the final false.
		if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType))
		{
			// only check for user object drop targets
			if (target instanceof MUserObject)
			{
				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (selection instanceof IStructuredSelection)
				{
					if (selection.isEmpty())
					{
						return false;
					}
					// A single refused or non-MUserObject element refuses the whole drop; e.g.
					// with two dragged users where the listener refuses the second, the result is
					// false even though the first passed.
					Iterator<?> elements = ((IStructuredSelection) selection).iterator();
					while (elements.hasNext())
					{
						Object next = elements.next();
						if (next instanceof MUserObject)
						{
							// check for target
							if (!mMUserDropListener.canDragTo((MUserObject)target, (MUserObject) next, getCurrentLocation()))
							{
								return false;
							}
						} else
						{
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}
}
