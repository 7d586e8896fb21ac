/*
 * Draws a marker image at each insertion point along a vertical ruler and turns mouse events over
 * those markers into listener callbacks. setInsertionPoints replaces the points and repaints;
 * render walks them, shifted by the inherited scroll position. The mouse handlers share
 * findInsertionPoint to pick the point under the cursor and then notify every registered
 * VerticalRulerListener. The actual drawing is left to subclasses through drawImage.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.view.InsertionPointPositionInfo;
import de.dorrevia.mtext.editor.view.ScrollBarListener;

import java.util.ArrayList;

abstract class VerticalRuler extends AbstractRuler implements
		ScrollBarListener {

	/**
	 * Insertion point info objects to render
	 */
	private InsertionPointPositionInfo[] mInsertionPoints = new InsertionPointPositionInfo[0];

	/**
	 * Listeners are notified in registration order; a listener added twice is called twice.
	 */
	private final ArrayList<VerticalRulerListener> mListeners = new ArrayList<>();

	/**
	 * Constructor
	 * 
	 * @param referenceDevice device that should be used as a reference device
	 */
	VerticalRuler(Device referenceDevice) {
		super(referenceDevice);
		setEnabled(true);
	}

	void render() {
		for (InsertionPointPositionInfo ip : mInsertionPoints) {
			// Subtracting the scroll position moves markers up as the view scrolls down.
			int pos = ip.getPosition() - mScrollPosition;
			drawImage(pos, "resource/ip_start.gif");
		}
	}

	/**
	 * Set insertion points to display
	 * 
	 * @param insertionPoints insertion points to display, <code>null</code> for none
	 */
	void setInsertionPoints(
			InsertionPointPositionInfo[] insertionPoints) {
		// A null argument becomes an empty array, so render and the hit test can loop without null
		// checks.
		if (insertionPoints == null) {
			mInsertionPoints = new InsertionPointPositionInfo[0];
		} else {
			mInsertionPoints = insertionPoints;
		}
		// Repaint so the new markers show at once.
		repaint();
	}

	@Override
	protected int twipsToDeviceY(final int yPos) {
		return mReferenceDevice.twipsToDeviceYInt(yPos);
	}

	void mouseDown(final int x, final int y, final int modifiers) {
		if (!isEnabled()) {
			return;
		}

		/* does mouse hit an insertion point ? */
		InsertionPointPositionInfo ip = findInsertionPoint(x, y);
		if (ip != null) {
			// A popup trigger takes precedence over a left press; presses outside any marker or
			// with other buttons do nothing.
			if (MouseEventModifiers.isPopupTrigger(modifiers)) {
				fireShowPopupMenu(ip.getDocumentPosition(), x, y);
			} else if (MouseEventModifiers.isLeftButton(modifiers)) {
				fireInsertionPointSelected(ip.getDocumentPosition(), modifiers);
			}
		}
	}

	void mouseClicked(final int x, final int y, final int modifiers,
			final int clickCount) {
		if (!isEnabled()) {
			return;
		}

		/* does mouse hit an insertion point ? */
		InsertionPointPositionInfo ip = findInsertionPoint(x, y);
		if (ip != null) {
			if (MouseEventModifiers.isPopupTrigger(modifiers)) {
				fireShowPopupMenu(ip.getDocumentPosition(), x, y);
			} else if (MouseEventModifiers.isLeftButton(modifiers)) {
				// The click count is passed on so listeners can tell single from double clicks.
				fireInsertionPointClicked(ip.getDocumentPosition(), clickCount,
						modifiers);
			}
		}
	}

	/**
	 * Ignores x: each point's scrolled position is converted from twips to device units, and the
	 * first point whose marker lies strictly within 8 units of y is returned, e.g. a point at
	 * device position 100 matches y from 92 to 108.
	 */
	private InsertionPointPositionInfo findInsertionPoint(final int x, final int y) {
		for (InsertionPointPositionInfo ip : mInsertionPoints) {
			int pos = twipsToDeviceY(ip.getPosition() - mScrollPosition);
			if (y > pos - 9 && y < pos + 9) {
				return ip;
			}
		}

		return null;
	}

	void mouseUp(final int x, final int y, final int modifiers) {
		if (!isEnabled()) {
			return;
		}

		/* does mouse hit an insertion point ? */
		InsertionPointPositionInfo ip = findInsertionPoint(x, y);
		// On release only popup triggers count, since Swing platforms may raise the popup trigger
		// on press or on release.
		if (ip != null && MouseEventModifiers.isPopupTrigger(modifiers)) {
			fireShowPopupMenu(ip.getDocumentPosition(), x, y);
		}
	}

	void mouseMove(final int x, final int y, final int modifiers) {
		if (!isEnabled()) {
			return;
		}

		/* does mouse hit an insertion point ? */
		InsertionPointPositionInfo ip = findInsertionPoint(x, y);
		// cancelHint is sent on every move outside a marker, not only when leaving one.
		if (ip == null) {
			fireCancelHint(x, y);
		} else {
			fireShowHint(x, y, ip);
		}
	}

	private void fireShowPopupMenu(final int documentPosition, final int x, final int y) {
		for (VerticalRulerListener l : mListeners) {
			l.showPopupMenu(this, documentPosition, x, y);
		}
	}

	private void fireInsertionPointSelected(final int documentPosition, final int modifiers) {
		for (VerticalRulerListener l : mListeners) {
			l.insertionPointSelected(this, documentPosition, modifiers);
		}
	}

	private void fireInsertionPointClicked(final int documentPosition, final int clickCount,
			final int modifiers) {
		for (VerticalRulerListener l : mListeners) {
			l.insertionPointClicked(this, documentPosition, clickCount, modifiers);
		}
	}

	private void fireShowHint(final int x, final int y,
			final InsertionPointPositionInfo ip) {
		for (VerticalRulerListener l : mListeners) {
			l.showHint(this,
					ip.getDocumentPosition(), x, y);
		}
	}

	private void fireCancelHint(final int x, final int y) {
		for (VerticalRulerListener l : mListeners) {
			l.cancelHint(this, x, y);
		}
	}

	/**
	 * add listener for vertical ruler events
	 * 
	 * @param l <code>VerticalRulerListener</code>
	 */
	void addVerticalRulerListener(final VerticalRulerListener l) {
		mListeners.add(l);
	}

	/**
	 * remove listener for vertical ruler events
	 * 
	 * @param l <code>VerticalRulerListener</code>
	 */
	void removeVerticalRulerListener(final VerticalRulerListener l) {
		mListeners.remove(l);
	}

	/**
	 * Subclasses draw the named image resource at the given vertical device position.
	 */
	abstract void drawImage(final int position, final String resource);

}
