package de.dorrevia.mtext.workbench.markingdesigner.editor;

import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.editparts.ZoomManager;

/**
 * ZoomManager to overwrite the default GEF ZoomManager.
 * 
 */
public class MarkingDesignerZoomManager extends ZoomManager
{
	/**
	 * Constructor
	 * 
	 * @param pane
	 * @param viewport
	 */
	public MarkingDesignerZoomManager(ScalableFigure pane, Viewport viewport)
	{
		// setViewLocation is overridden to do nothing, so zoom changes made through this manager
		// never scroll the viewport.
		super(pane, viewport);
	}

	/**
	 * Overwrite the setViewLocation method, so that the view location is
	 * never changed
	 * 
	 * @param p
	 */
	@Override
	public void setViewLocation(Point p)
	{

	}
}
