package de.dorrevia.mtext.util.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * <p><code>SplashWindow</code> represents a splash screen which can be shown
 * immediately after application start. Users should create only one instance
 * of this class which may be obtained using the <code>getCurrent()</code>
 * method.</p>
 *
 * <p>To use the <code>SplashWindow</code> class an instance has to be created
 * and shown.</p>
 */
public class SplashWindow extends JFrame {
  /**
   * <p>Horizontal position of the version string from the left border
   * of the splash screen.</p>
   */
  private static final int POS_VER_X = 23;

  /**
   * <p>Specifies whether the version number shall be shown on the splash
   * screen.</p>
   */
  private static final boolean SHOW_VERSION_NUMBER = false;

  /**
   * Drawn only while non-null; nothing in this class assigns it.
   */
  String mVersion = null;
  private boolean mOnTop;
  /**
   * This holds the most recently constructed window. Any instance's dispose() resets it to null.
   */
  private static SplashWindow mCurrent;

  /**
   * <p>Fetches the instance of this class.</p>
   * @return <code>SplashWindow</code> instance, or <code>null</code> if no
   *   instance exists.
   */
  public static SplashWindow getCurrent() {
    return mCurrent;
  }

  /**
   * <p>Creates a new <code>SplashWindow</code> instance.</p>
   * @param icon icon to show on the splash screen.
   * @param windowIcon icon which shall be shown in the caption of the window.
   */
  public SplashWindow(Icon icon, Image windowIcon) {
    super("M/TEXT");
    mCurrent = this;
    mOnTop = true;
    setUndecorated(true);
    setIconImage(windowIcon);

    // The version baseline is 12 px above the image bottom, e.g. y = 288 for a 300 px image. The
    // light-gray copy is drawn first, 2 px right and down, so the black text sits on top of it as
    // a shadow.
    final int versionY = icon.getIconHeight() - 12;

    JLabel l = new javax.swing.JLabel(icon) {
      public void paint(Graphics gr) {
        super.paint(gr);

        if (mVersion != null) {
          // Einmal in Hellgrau und einmal in Schwarz ausgeben (-> Schatten)
          gr.setColor(Color.lightGray);
          gr.drawString(mVersion, POS_VER_X + 2, versionY + 2);
          gr.setColor(Color.black);
          gr.drawString(mVersion, POS_VER_X, versionY);
        }
      }
    };

    // The label's preferred size equals the image size, so pack() makes the window exactly as
    // large as the image.
    l.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
    getContentPane().add(l, BorderLayout.CENTER);
    pack();
    setResizable(false);

    // Fenster mittig positionieren
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension component = l.getPreferredSize();

    // For a 1920x1080 screen and a 400x300 image, the window is placed at (760, 390). The label
    // size can be used because the undecorated window has no border.
    setLocation(screen.width / 2 - component.width / 2,
        screen.height / 2 - component.height / 2);

    // Fenster anzeigen
    setVisible(true);
    toFront();
    requestFocus();
    addWindowListener(createWindowListener());
  }

  /**
   * <p>Closes the splash screen. Removes this dialog from screen and does some
   * house keeping.</p>
   */
  public void close() {
    // mOnTop is cleared so that a deactivation event arriving later does not bring the window back
    // to the front.
    setVisible(false);
    mOnTop = false;
    dispose();
  }

  /**
   * <p>Destroys the splash screen. Note that the splash screen must not be
   * used after the <code>dispose()</code> method was called.</p>
   */
  public void dispose() {
    // This runs for both close() and a direct dispose(), so getCurrent() returns null afterwards
    // either way.
    mCurrent = null;
    super.dispose();
  }

  /**
   * <p>Shows the splash window.</p>
   */
  public void show() {
    // Showing the window turns on-top behaviour back on, even after disableOnTop().
    super.show();
    mOnTop = true;

    // On the event thread, a normal repaint would wait until that thread is free. Painting right
    // away makes the splash visible while startup work keeps the event thread busy.
    if (EventQueue.isDispatchThread()) {
      JComponent c = (JComponent) getContentPane();
      c.paintImmediately(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * <p>Creates the window listener for this dialog.</p>
   * @return Created window listener.
   */
  private WindowListener createWindowListener() {
    return new WindowListener() {
      public void windowActivated(WindowEvent e) {
        // Do nothing
      }

      public void windowClosed(WindowEvent e) {
        // Do nothing
      }

      public void windowClosing(WindowEvent e) {
        // Do nothing
      }

      // While mOnTop is set, the splash takes the front and focus back whenever it loses
      // activation. Call disableOnTop() before other windows need focus.
      public void windowDeactivated(WindowEvent e) {
        if (mOnTop) {
          toFront();
          requestFocus();
        }
      }

      public void windowDeiconified(WindowEvent e) {
        // Do nothing
      }

      public void windowIconified(WindowEvent e) {
        // Do nothing
      }

      public void windowOpened(WindowEvent e) {
        // Do nothing
      }
    };
  }

  /**
   * <p>Activate always on top behaviour for the splash window.</p>
   */
  public void enableOnTop() {
    mOnTop = true;
  }

  /**
   * <p>Deactivate always on top behaviour for the splash window.</p>
   */
  public void disableOnTop() {
    mOnTop = false;
  }
}
