package de.dorrevia.mtext.util.gui;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <p>Provides some helper methods to modify the Swing UI.</p>
 */
public class SwingUIUpdate {
  /**
   * This is computed once and then kept; a later look-and-feel change is not noticed.
   */
  private static Boolean SINGLE_THREAD_UI = null;

  /**
   * <p>Determines whether the current looks and feel is a single thread UI.</p>
   */
  private static boolean isSingleThreadUI() {
    // The class lock keeps two threads from computing the value at the same time.
    synchronized (SwingUIUpdate.class) {
      if (SINGLE_THREAD_UI == null) {
        // Only the exact value "true" forces single-threaded mode; any other value falls through
        // to the look-and-feel check.
        if ("true".equals(System.getProperty("dorrevia.env.singlethreadui"))) {
          SINGLE_THREAD_UI = Boolean.TRUE;
        } else {
          // Check the name of the currently active looks and feel for Substance.
          // This check can not detect if some Substance user specific looks and
          // feels are used!!!
          LookAndFeel laf = UIManager.getLookAndFeel();
          // Only look-and-feel IDs that start with "Substance" count as single-threaded.
          SINGLE_THREAD_UI = (laf.getID().startsWith("Substance")) ? Boolean.TRUE : Boolean.FALSE;
        }
      }

      return SINGLE_THREAD_UI;
    }
  }

  /**
   * <p>Causes <code>Runnable.run</code> to be executed on the AWT event
   * dispatching thread.</p>
   *
   * <p>If this method is called from a valid UI modification thread, the
   * operation will be executed immediately.</p>
   * @param r Runnable to be executed.
   * @param blocking If <code>true</code>, this method will block until the <code>run</code>
   *   method has executed. If <code>false</code>, <code>Runnable.run</code> will
   *   be executed asynchronously without blocking.
   */
  public static void modifyUI(Runnable r, boolean blocking) {
    modifyUI(r, blocking, false);
  }

  /**
   * <p>Causes <code>Runnable.run</code> to be executed on the AWT event
   * dispatching thread.</p>
   *
   * <p>If this method is called from a valid UI modification thread, the
   * operation will be executed immediately.</p>
   * @param r Runnable to be executed.
   * @param blocking If <code>true</code>, this method will block until the <code>run</code>
   *   method has executed. If <code>false</code>, <code>Runnable.run</code> will
   *   be executed asynchronously without blocking.
   * @param forceUIThread If <code>true</code>, the run of the <code>Runnable</code>
   *   will only be invoked in the UI thread. If <code>false</code>, the run of
   *   the <code>Runnable</code> will be invoked immediately if the current
   *   <code>LookAndFeel</code> is not single threaded (e.g. Substance) even if not
   *   in the UI thread.
   */
  public static void modifyUI(Runnable r, boolean blocking, boolean forceUIThread) {
    // In this case the runnable runs synchronously on the calling thread, whatever the value of
    // blocking.
    if (isUIModificationThread(forceUIThread)) {
      r.run();
    } else {
      if (blocking) {
        try {
          // On interruption the caller returns with the thread's interrupt flag restored, and the
          // runnable may still run later. RuntimeExceptions and Errors raised inside run() reach
          // the caller; other causes are wrapped in a RuntimeException.
          SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException ee) {
          Thread.currentThread().interrupt();
        } catch (InvocationTargetException ee) {
          Throwable t = ee.getCause();

          if (t instanceof RuntimeException) {
            RuntimeException re = (RuntimeException) t;
            throw re;
          }
          if (t instanceof Error) {
            throw (Error) t;
          }
          throw new RuntimeException(t);
        }
      } else {
        // This returns at once; the runnable runs later on the event thread.
        SwingUtilities.invokeLater(r);
      }
    }
  }

  /**
   * <p>Tests if the current thread is a valid UI thread that may modify any
   * UI elements without the risk of concurrent modifications.</p>
   * @return <code>true</code> if the current thread is the event dispatching
   *   thread, or if the current <code>LookAndFeel</code> is not single threaded
   *   (e.g. Substance).
   */
  public static boolean isUIModificationThread() {
    return isUIModificationThread(false);
  }

  /**
   * <p>Tests if the current thread is a valid UI thread that may modify any
   * UI elements without the risk of concurrent modifications.</p>
   * @param forceUIThread If <code>true</code>, this method only returns
   *   <code>true</code> if the method is called from the event dispatching
   *   thread. If <code>false</code>, <code>true</code> will also be
   *   returned if the current <code>LookAndFeel</code> is not single threaded
   *   (e.g. Substance).
   * @return <code>true</code> if the current thread is the event dispatching
   *   thread, or (if <code>forceUIThread</code> is false) if the current
   *   <code>LookAndFeel</code> is not single threaded (e.g. Substance).
   */
  public static boolean isUIModificationThread(boolean forceUIThread) {
    // With forceUIThread set to true, only the event dispatch thread qualifies. Otherwise any
    // thread qualifies unless the look and feel is single-threaded.
    return (EventQueue.isDispatchThread() || ((!forceUIThread) && !isSingleThreadUI()));
  }
}
