package de.dorrevia.mtext.util.gui;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * Support for a Singleton application frame. Helpful for main java swing applications with diverse needs (with frames, dialogs...) . The main
 * frame owns all other windows.
 * 
 * 
 */
public abstract class ApplicationFrame {
	/**
	 * a frame window which can be used as parent container for all other windows to make them one one task in window list
	 */
	private static Frame mApplicationFrame = null;

	/**
	 * The reference count (dynamic)
	 */
	private static int mUsageCount = 0;

	/**
	 * Get or create the static application frame.
	 * 
	 * If a valid icon parameter is passed, this will be set as the application frame icon.
	 */
	public static synchronized Frame getOwnerFrame(ImageIcon icon) {
		// Created lazily and shared. Every call counts one usage, which must be balanced by one
		// release().
		if (mApplicationFrame == null) {
			mApplicationFrame = new Frame() {
				// Never shown; the frame only acts as owner so all windows group under one task.
				public void show() {
					// the frame itself is never shown
				}

				public void dispose() {
					try {
						// Touches the AWT event queue before disposing; any exception during
						// dispose is swallowed.
						getToolkit().getSystemEventQueue(); // ensure that awt
															// is still alive!
						super.dispose();
					} catch (Exception ex) {
						// ignore
					}
				}
			};
		}
		// A null icon keeps the current one; the last non-null icon wins.
		if (icon != null) {
			mApplicationFrame.setIconImage(icon.getImage());
		}
		mUsageCount++;
		return mApplicationFrame;
	}

	/**
	 * Returns true, if the passed frame is the root application frame.
	 * 
	 * @param c
	 * @return true if c == the frame returned by getOwnerFrame()
	 */
	public static boolean isApplicationFrame(Container c) {
		// Also true for null while no frame exists.
		if (mApplicationFrame == c) {
			return true;
		}
		return false;
	}

	/**
	 * Release once retrieved resource, e.g. the application frame.
	 * 
	 */
	public static void release() {
		// count usage and dispose frame as soon as unused
		Frame f = null;
		synchronized (ApplicationFrame.class) {
			// The frame is disposed once the count reaches zero; the next getOwnerFrame creates a
			// new one.
			mUsageCount--;
			if (mApplicationFrame != null && mUsageCount == 0) {
				f = mApplicationFrame;
				mApplicationFrame = null;
			}
		}
		if (f != null) {
			// Disposed outside the lock, so the AWT call does not hold the class monitor.
			f.dispose();
		}
	}
}
