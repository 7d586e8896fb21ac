/*
 * Contract for draggable views: start, drag, finish and repaint steps take relative and absolute
 * coordinates plus a clip device, and canDrag gates dragging.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;

public interface Dragable
{
	void startDrag( int relX, int relY, int absX, int absY, Device clipDevice );

	void finishDrag( int relX, int relY, int absX, int absY, Device clipDevice );

	void drag( int relX, int relY, int absX, int absY, Device clipDevice );

	void repaint( int relX, int relY, int absX, int absY, Device clipDevice );

	int getAbsLeft();

	int getAbsTop();

	boolean canDrag();
}
