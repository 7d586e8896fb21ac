/*
 * Contract for image-like elements: their bounds, a relative-position check, and a view position
 * and line height that can be set and read.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;

public interface BitmapObjectSyntax {

	public Rectangle getBounds();

	public boolean isPositionRelative();
	
	public Point getViewPosition();
	public int getLineHeight();

	public void setViewPosition(Point viewPosition);
	public void setLineHeight(int lineHeight);
}
