package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Interface for handling view modifications.
 */
public interface IViewChangeHandler {

	/**
	 * Method is called if a view is added
	 *
	 * @param pos
	 *				position of view to add
	 * @param view
	 *				view to add
	 */
	void viewAdded(Point pos, ParentedView view);

	/**
	 * Method is called if a view is removed
	 *
	 * @param pos
	 *				position of view to remove
	 * @param view
	 *				view to remove
	 */
	void viewRemoved(Point pos, ParentedView view);

	/**
	 * Method is called if a view is modifed
	 *
	 * @param oldPos
	 *				old position of view
	 * @param oldView
	 *				old view instance
	 *
	 * @param newPos
	 *				new position of view
	 * @param newView
	 *				new view instance
	 */
	void viewModified(Point oldPos, ParentedView oldView, Point newPos, ParentedView newView);

	/**
	 * Lets the handler report through its return value whether the code driving it should keep
	 * going.
	 */
	boolean shouldContinue();
}
