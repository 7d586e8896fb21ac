package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ParentedView;

/**
 * Handler that is queried for the current edit state of an editor view.
 */
public interface ViewEditStateHandler
{
	/**
	 * @return true if the given view is in an editable state; false if not
	 */
	boolean isEditable(ParentedView parentedView);
}
