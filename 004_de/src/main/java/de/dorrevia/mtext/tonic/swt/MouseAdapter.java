package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.MouseEventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;

/**
 * Forwards SWT mouse events to the editor's handler after converting screen coordinates to mpt.
 */
public class MouseAdapter implements 
	MouseListener,
	MouseMoveListener,
	MouseTrackListener,
	MouseWheelListener
{
	private final MouseEventHandler mMouseHandler;

	private final ViewportTracker mViewport;

	/**
	 * Set by a move and cleared on press, so a press followed by a drag does not also report a
	 * click.
	 */
	private boolean mMoved;

	/**
	 * Flag to store the information, that the mouse is currently in resize mode.
	 * 
	 * @see #setResize(boolean)
	 */
	private boolean mResize = false;
	
	public MouseAdapter(
		MouseEventHandler mouseHandler, 
		ViewportTracker viewport)
	{
		mMouseHandler = mouseHandler;
		mViewport = viewport;
	}
	
	public void mouseDoubleClick(MouseEvent e)
	{
		int x = mViewport.screenToMptX(e.x);
		int y = mViewport.screenToMptY(e.y);
		
		int button = convertButtonId(e.button);
		// Double clicks are reported only here. mouseUp skips count 2 so they are not reported
		// twice.
		mMouseHandler.mouseClick(x, y, button, 2, convertMaskToKeyCode(e.stateMask));
	}

	public void mouseDown(MouseEvent e)
	{
		mMoved = false;
		// Only the first press of a multi-click sequence starts a mouse-down.
		if (e.count == 1) {
			int x = mViewport.screenToMptX(e.x);
			int y = mViewport.screenToMptY(e.y);
			
			mMouseHandler.mouseDown(x, y, convertButtonId(e.button));
		}
	}

	public void mouseEnter(MouseEvent e)
	{
	}

	public void mouseExit(MouseEvent e)
	{
	}

	public void mouseHover(MouseEvent e)
	{
		int x = mViewport.screenToMptX(e.x);
		int y = mViewport.screenToMptY(e.y);
		
		mMouseHandler.mouseOver(x, y);
	}
	
	public void mouseScrolled(MouseEvent e)
	{
		// Holds the key code, not a button.
		int button = convertMaskToKeyCode(e.stateMask);
		
		int x = mViewport.screenToMptX(e.x);
		int y = mViewport.screenToMptY(e.y);
		
		mMouseHandler.mouseScroll(x, y, e.count, button);
	}

	/**
	 * Maps left to 1, right to 2 and middle to 4. Any other button gives 0.
	 */
	public static int convertButtonId(int button)
	{
		// SWT button numbers: 1 = left, 2 = middle, 3 = right
		switch (button) {
			case 1: {
				return MouseEventHandler.BUTTON_LEFT;
			}
			case 2: {
				return MouseEventHandler.BUTTON_MIDDLE;
			}
			case 3: {
				return MouseEventHandler.BUTTON_RIGHT;
			}
		}
		return MouseEventHandler.NO_BUTTON;
	}

	/**
	 * Same mapping taken from the state mask. When several buttons are held, the first match in
	 * this order wins.
	 */
	private int convertMaskToButtonId(int stateMask)
	{
		if ((stateMask & SWT.BUTTON1) != 0) return MouseEventHandler.BUTTON_LEFT;
		if ((stateMask & SWT.BUTTON2) != 0) return MouseEventHandler.BUTTON_MIDDLE;
		if ((stateMask & SWT.BUTTON3) != 0) return MouseEventHandler.BUTTON_RIGHT;
		
		return MouseEventHandler.NO_BUTTON;
	}
	
	private int convertMaskToKeyCode(int stateMask)
	{
		// 17 is the key code of the control key
		if ((stateMask & SWT.CTRL) != 0) return 17;
		
		// -1 when control is not held.
		return -1;
	}

	public void mouseUp(MouseEvent e)
	{
		int x = mViewport.screenToMptX(e.x);
		int y = mViewport.screenToMptY(e.y);

		int button = convertButtonId(e.button);
		mMouseHandler.mouseUp(x, y, button);
		
		// Counts 1 and 3 only, and only if nothing moved since the press.
		if ((e.count == 1 || e.count == 3) && !mMoved) {
			mMouseHandler.mouseClick(x, y, button, e.count, convertMaskToKeyCode(e.stateMask));
		}
	}

	public void mouseMove(MouseEvent e)
	{
		// In resize mode, moves with the left button pressed are ignored.
		int button = convertMaskToButtonId(e.stateMask);
		// Moves skipped in resize mode leave mMoved unchanged, so the following release can still
		// report a click.
		if (!mResize || (mResize && button != 1)) {
			int x = mViewport.screenToMptX(e.x);
			int y = mViewport.screenToMptY(e.y);
	
			mMoved = true;
			mMouseHandler.mouseMove(x, y, button, convertMaskToKeyCode(e.stateMask));
		}
	}
	
	/**
	 * Enables/disables the resize mode if the mouse is currently in the 
	 * resize process. While it is active, no start point for dragging
	 * can be detected.
	 * 
	 * @param resize
	 * 	Enable/disable resize mode.
	 */
	void setResize(boolean resize)
	{
		mResize = resize;
	}
}
