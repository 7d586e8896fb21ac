package de.dorrevia.mtext.util.gui;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * Utility class for application frame management.
 *
 */
public abstract class ApplicationFrame {
  /**
   * Stores the application frame to be used as an owner for dialog boxes.
   */
  private static Frame mApplicationFrame = null;
  /**
   * Counts getOwnerFrame calls not yet matched by release; the frame is disposed when this reaches
   * zero.
   */
  private static int mUsageCount = 0;

  public static synchronized Frame getOwnerFrame(ImageIcon icon) {
    if (mApplicationFrame == null) {
      // show() does nothing, so this shared frame never appears and only owns dialogs.
      mApplicationFrame = new Frame() {
        public void show() {}

        public void dispose() {
          try {
            // errors while disposing the hidden owner frame are ignored
            getToolkit().getSystemEventQueue();
            super.dispose();
          }
          catch (Exception ignore) {
          }
        }
      };
    }
    // Each call with an icon replaces the icon on the shared frame for all users.
    if (icon != null) mApplicationFrame.setIconImage(icon.getImage());
    mUsageCount++;
    return mApplicationFrame;
  }

  public static boolean isApplicationFrame(Container parent) {
    return (mApplicationFrame == parent);
  }

  public static void release() {
    Frame frame = null;
    synchronized (ApplicationFrame.class) {
      mUsageCount--;
      if (mApplicationFrame != null && mUsageCount == 0) {
        frame = mApplicationFrame;
        mApplicationFrame = null;
      }
    }
    // dispose runs after the lock is released, so getOwnerFrame callers do not wait on it.
    if (frame != null) frame.dispose();
  }
}
