package de.dorrevia.mtext.workbench.muser.clipboard;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Interface for a listener that is informed if objects are dragged and dropped
 * in an MUser view.
 */
public interface MUserDropListener
{
	/**
	 * Is called to check if an object may be dragged and dropped somewhere. The
	 * given parent user object is the parent of where the dragged one should be
	 * placed, which can be a sibling or a parent node.
	 * 
	 * @param targetParent
	 *            the visual parent of the target position
	 * @param dragged
	 *            the child of the target position to check validity for
	 * @param location
	 *            the current drag location, one of
	 *            <ul>
	 *            <li><code>{@link org.eclipse.jface.viewers.ViewerDropAdapter#LOCATION_BEFORE LOCATION_BEFORE}</code> one before, the parent or vice versa</li>
	 *            <li><code>{@link org.eclipse.jface.viewers.ViewerDropAdapter#LOCATION_AFTER LOCATION_AFTER}</code> one after, the parent or vice versa</li>
	 *            <li><code>{@link org.eclipse.jface.viewers.ViewerDropAdapter#LOCATION_ON LOCATION_ON}</code> inside the hovered tree row</li>
	 *            </ul>
	 * @return <code>true</code> if drop is allowed <code>false</code>
	 *         otherwise
	 */
	public boolean canDragTo(MUserObject targetParent, MUserObject dragged, int location);

	/**
	 * Is called to drop the given set of objects at the given target position.
	 * 
	 * @param dragged
	 *            selection to drop
	 * @param target
	 *            target where to place
	 * @return <code>true</code> if drop was successful, <code>false</code>
	 *         otherwise.
	 */
	public boolean performDrop(IStructuredSelection dragged, Object target);
}
