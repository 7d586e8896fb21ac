package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.Point;

import java.util.ArrayList;

/**
 * list of windows (operations on windows)
 */
public class WindowList {

	/**
	 * list of windows
	 */
	private ArrayList mList = new ArrayList();

	/**
	 * list of window names (to display in UI if this list is allowed to
	 * synchronize with another list)
	 */
	private ArrayList mNames = new ArrayList();

	/**
	 * list of objects listening on the list of windows
	 */
	private ArrayList mWindowListListeners;

	/**
	 * Add a window to the list
	 * 
	 * @param win <code>EditWindow</code>
	 */
	public void addWindow(final IEditorWindow win) {
		// mList and mNames are parallel lists with the same indices. Both change under the lock on
		// mList; listeners are notified after it is released.
		synchronized (mList) {
			mList.add(win);
			// The name is taken when the window is added. It is refreshed only through
			// updateWindow.
			mNames.add(win.getWindowName());
		}
		notifyWindowListListenersAdd(win);
	}

	/**
	 * Remove a window from the list
	 * 
	 * @param win <code>EditWindow</code>
	 */
	public void removeWindow(final IEditorWindow win) {
		int idx = mList.indexOf(win);
		if (idx < 0 || idx >= mList.size()) {
			return;
		}

		synchronized (mList) {
			mList.remove(idx);
			mNames.remove(idx);
		}
		notifyWindowListListenersRemove(win);
	}

	/**
	 * Update a window of the list
	 * 
	 * @param win <code>EditWindow</code>
	 */
	public void updateWindow(final IEditorWindow win) {
		if (mList == null) {
			return;
		}

		int idx = mList.indexOf(win);
		if (idx >= 0 && idx < mList.size()) {
			mList.set(idx, win);
			// The window stays at its index and only its cached name is refreshed.
			mNames.set(idx, win.getWindowName());
			notifyWindowListListenersUpdate(win);
		}
	}

	/**
	 * Notify listeners that a window of the list got the focus
	 * 
	 * @param win <code>EditWindow</code>
	 */
	public void focusWindow(final IEditorWindow win) {
		notifyWindowListListenersFocused(win);
	}

	/**
	 * Set focus to a window of the list
	 * 
	 * @param idx index of window to set focus to
	 */
	public void setFocusToWindow(final int idx) {
		IEditorWindow win = getWindow(idx);
		if (win != null) {
			win.setFocus();
		}
	}

	/**
	 * Current list count
	 * 
	 * @return list size
	 */
	public int size() {
		return mList.size();
	}

	public IEditorWindow getWindow(final int idx) {
		if (idx < 0 || idx >= mList.size()) {
			return null;
		}

		return (IEditorWindow) mList.get(idx);
	}

	public IEditorWindow[] getWindows() {
		// Returns a new array, so callers may keep it while the list changes.
		return (IEditorWindow[]) mList.toArray(new IEditorWindow[0]);
	}

	public String getWindowName(final int idx) {
		if (idx < 0 || idx >= mNames.size()) {
			return null;
		}

		return (String) mNames.get(idx);
	}

	public String[] getWindowNames() {
		return (String[]) mNames.toArray(new String[0]);
	}

	public void closeWindow(final int idx, final boolean askSave)
			throws OperationFailedException {
		IEditorWindow win = getWindow(idx);
		if (win != null) {
			win.close(askSave);
		}
	}

	/**
	 * Adds a listener object handling the events on the list of windows
	 * 
	 * @param listener Objects to add.
	 */
	void addWindowListListener(final WindowListListener listener) {
		// The listener list is created lazily on first registration, so every notify method checks
		// for null.
		if (mWindowListListeners == null) {
			mWindowListListeners = new ArrayList();
		}

		mWindowListListeners.add(listener);
	}

	/**
	 * Removes a listener object handling the events on the list of windows
	 * 
	 * @param listener Object to remove.
	 */
	void removeWindowListListener(final WindowListListener listener) {
		if (mWindowListListeners != null) {
			mWindowListListeners.remove(listener);
		}
	}

	/**
	 * notify listeners of added element
	 * 
	 * @param win added window
	 */
	private void notifyWindowListListenersAdd(final IEditorWindow win) {
		if (mWindowListListeners != null) {
			int count = mWindowListListeners.size();
			for (int i = 0; i < count; i++) {
				WindowListListener l = (WindowListListener) mWindowListListeners
						.get(i);
				l.windowAdded(this, win);
			}
		}
	}

	/**
	 * notify listeners of removed element
	 * 
	 * @param win removed window
	 */
	private void notifyWindowListListenersRemove(final IEditorWindow win) {
		if (mWindowListListeners != null) {
			// Only removal iterates over a copy, so a listener may unregister itself in
			// windowRemoved. The other notifications cache the count, so their listeners must not
			// change the list.
			ArrayList list = (ArrayList) mWindowListListeners.clone();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				WindowListListener l = (WindowListListener) list.get(i);
				l.windowRemoved(this, win);
			}
		}
	}

	/**
	 * notify listeners of updated element
	 * 
	 * @param win updated window
	 */
	private void notifyWindowListListenersUpdate(final IEditorWindow win) {
		if (mWindowListListeners != null) {
			int count = mWindowListListeners.size();
			for (int i = 0; i < count; i++) {
				WindowListListener l = (WindowListListener) mWindowListListeners
						.get(i);
				l.windowUpdated(this, win);
			}
		}
	}

	/**
	 * notify listeners of new focused element
	 * 
	 * @param win focused window
	 */
	private void notifyWindowListListenersFocused(final IEditorWindow win) {
		if (mWindowListListeners != null) {
			int count = mWindowListListeners.size();
			for (int i = 0; i < count; i++) {
				WindowListListener l = (WindowListListener) mWindowListListeners
						.get(i);
				l.windowFocused(this, win);
			}
		}
	}

	/**
	 * find an available screen position for application windows
	 * 
	 * @param defaultPos Default position which suggested if no windows are open
	 * @return available position found
	 */
	Point findAvailableScreenPosition(Point defaultPos) {
		// A null default means a start at the screen origin.
		if (defaultPos == null) {
			defaultPos = new Point(0, 0);
		}

		int count = mList.size();

		/*
		 *  if a window lies close to the candidate position, retry with a
		 *  position shifted diagonally
		 */
		int x = defaultPos.getX();
		int y = defaultPos.getY();

		for (int i = 0; i < count; i++) {
			IEditorWindow wnd = getWindow(i);
			Point loc = wnd.getLocation();
			// A window within 20 in both axes counts as occupied, and the search then shifts by
			// 15. Example: default 100,100 and a window at 110,105 give 115,115; that is still
			// within 20, so 130,130 is returned.
			if (Math.abs(x - loc.getX()) < 20 && Math.abs(y - loc.getY()) < 20) {
				return findAvailableScreenPosition(new Point(x + 15, y + 15));
			}
		}

		return defaultPos;
	}
}
