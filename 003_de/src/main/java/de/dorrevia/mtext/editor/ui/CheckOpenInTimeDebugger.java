package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.InternalDebuggerAdapter;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Debugger used to check if opening a document uses too much time and
 * gives the user the possibility to abort the open process.
 * 
 *
 */
public class CheckOpenInTimeDebugger extends InternalDebuggerAdapter
  implements IInternalDebugger {

  /**
   * Allowed time in milliseconds counted from mStarted. It grows by mInitialWaitTime each time the
   * user chooses to continue.
   */
  private int mMaxOpenDocumentTime;
  private final int mInitialWaitTime;
  private long mStarted = System.currentTimeMillis();
  private boolean mTerminated;
  private final AbstractWindow mWindow;
  private final HyphenationEngine mHyphenationEngine;

  public CheckOpenInTimeDebugger(AbstractWindow window,
      HyphenationEngine hyphenationEngine, int initialWaitTime) {

    mInitialWaitTime = initialWaitTime;
    mMaxOpenDocumentTime = initialWaitTime;
    mWindow = window;
    mHyphenationEngine = hyphenationEngine;
  }

  /**
   * Returns true when the user has aborted the load process.
   */
  public boolean isTerminated() {
    return mTerminated;
  }

  /**
   * Internal method called when the user has to decide whether load operation
   * has to be aborted.
   *
   * <p>This method may only be called from the event dispatching thread.
   */
  protected void doConfirmAbort() {
    // Without a window no question can be asked, so the first timeout ends the load.
    if (mWindow != null
        && mWindow.yesNoConfirm(
            mWindow.getLocalizator().getString("DOCUMENT_OPEN_TAKES_TOO_LONG"),
            "", 2)) {

      // Continue
      mMaxOpenDocumentTime += mInitialWaitTime;
      // Continuing advances both limit and start. E.g. initial 5000: first prompt after 5 s, next
      // after 10 s more, then 15 s more.
      mStarted = System.currentTimeMillis();
    } else {
      mTerminated = true;
    }
  }

  /**
   * Called when user shall decide whether he wants to abort the open document
   * process.
   *
   * <p>Ensures that the user-confirmation happens in the
   * event dispatching thread, using invokeAndWait if necessary.
   */
  protected void confirmAbort() {
    // Without a window no dialog is needed. Otherwise the dialog runs on the event dispatch
    // thread, and the loading thread blocks until the user answers.
    if (mWindow == null || EventQueue.isDispatchThread()) {
      doConfirmAbort();
    } else {
      try {
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            doConfirmAbort();
          }
        });
      } catch (InterruptedException ex) {
        // On interruption or a dialog failure the state is unchanged, so the next call asks again.
        Debug.message("OpenInTimeCheckDebugger: " + ex.getMessage(), 3);
      } catch (InvocationTargetException ex) {
        Debug.message("OpenInTimeCheckDebugger: " + ex.getMessage(), 3);
      }
    }
  }

  /**
   * Checks if the document load operation uses too much time.
   *
   * @see IInternalDebugger#waitForResume(de.dorrevia.mtext.editor.model.IInternalDebugger.IDebugContext)
   */
  public void waitForResume(IDebugContext context) {
    // A limit of zero or less turns the check off. Once terminated, nothing more is asked.
    if (mTerminated || mMaxOpenDocumentTime <= 0) {
      return;
    }

    // Time before the last spell-data load is not counted: the clock restarts at that load's
    // timestamp.
    if (mHyphenationEngine != null
        && mHyphenationEngine.getLastSpellLoadTimestamp() > mStarted) {
      mStarted = mHyphenationEngine.getLastSpellLoadTimestamp();
    }

    long now = System.currentTimeMillis();
    if (now > mStarted + mMaxOpenDocumentTime) {
      confirmAbort();
    }
  }

  /**
   * Resets the debugger.
   *
   * <p>If the debugger is used for different load operations this method has to be
   * called before each of the operations. It will reset any state produced by
   * the previous load operations.
   *
   * @see IInternalDebugger#reset()
   */
  public void reset() {
    // Start time, termination flag and limit all return to their initial state.
    mStarted = System.currentTimeMillis();
    mTerminated = false;
    mMaxOpenDocumentTime = mInitialWaitTime;
  }
}
