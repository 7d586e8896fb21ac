package de.dorrevia.mtext.util.gui;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.mtext.util.misc.NamedThread;
import de.dorrevia.mtext.util.misc.SwingUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class PleaseWaitWithTimeFrame
    extends JDialog 
    implements IProgressBar, IProgressBarExecutor {
  
  private final long mTimeToSleep;

  private static final long serialVersionUID = -975877996512862512L;
  
  /**
   * Base name of the resource file in which all relevant messages of this class can be found.
   */
  protected static final String RESOURCE_NAME = "de.dorrevia.mtext.util.gui.PleaseWaitWithTimeFrame";
  /**
   * Message ID within the resource file to retrieve the title of this frame.
   */
  protected static final String FRAME_ID_TITLE = "FrameTitle";
  /**
   * Message ID within the resource file to retrieve the initial message word of this frame.
   */
  protected static final String LABEL_ID_WAIT = "LabelWait";
  /**
   * Options used on the constructor to configure visual appearance of the progress dialog
   */
  protected int mOption = OPTION_PROGRESSBAR;
  /**
   * Default option, does nothing.
   */
  public static final int OPTION_NONE = 0x00;
  /**
   * Prevents use from waiting for the frame to appear. 
   */
  public static final int SHOW_IMMEDIATELY = 0x01;
  /**
   * Use a progress bar that can be updated as you want. 
   */
  public static final int OPTION_PROGRESSBAR = 0x02;
  
  private JPanel mainPanel = new JPanel(new BorderLayout(0, 3));
  private JLabel msgLabel = new JLabel();
  private JProgressBar progressBar = new JProgressBar();
  private Localizator localizator;
  
  private boolean mRunning = true;
  
  /**
   * Class-wide flag: only one instance at a time claims it and shows itself.
   */
  private static boolean RUNNING = false; 

  /**
   * Claiming fails only if the flag is already set. Clearing always succeeds.
   */
  public static boolean setRunning(boolean running) {
    synchronized (PleaseWaitWithTimeFrame.class) {
      if (running && RUNNING) {
        return false;
      }
      RUNNING = running;
      return true;
    }
  }
  
  /**
   * @param icon - the image icon to show in the title bar of the window
   * @param locale - the locale object that is used to localize the message text
   * @param options - some options that describe the layout of the window 
   */
  public PleaseWaitWithTimeFrame(ImageIcon icon, Locale locale, int options) {
    // Default delay before showing is 2000 ms.
    this(icon, locale, options, 2000L);
  }

  public PleaseWaitWithTimeFrame(ImageIcon icon, Locale locale, int options, long timeToSleep) {
    super(ApplicationFrame.getOwnerFrame(icon));
    mTimeToSleep = timeToSleep;
    
    localizator = new Localizator(RESOURCE_NAME);
    localizator.changeLocale(locale);
    initComponents();
    if (icon != null) {
      setIconImage(icon.getImage());
    }
    setOptions(options);
  }

  private void initComponents() {
    localizator.addComponent(this, FRAME_ID_TITLE);
    // The user cannot close the dialog. A global listener pulls focus back whenever any other
    // window gains focus, until execute removes it.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    mFocusEventListener = new FocusEventListener();
    Toolkit.getDefaultToolkit().addAWTEventListener(mFocusEventListener, AWTEvent.WINDOW_FOCUS_EVENT_MASK);
    
    mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 15, 20, 15));
    localizator.addComponent(msgLabel, LABEL_ID_WAIT);
    mainPanel.add(msgLabel, BorderLayout.NORTH);

    setProgressRange(0, 100);
    progressBar.setValue(0);
    mainPanel.add(progressBar, BorderLayout.CENTER);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    SwingUtil.setLocationRelativeTo(this, null);
  }

  public void setMessage(final String message) {
    Runnable r = new Runnable() {
      public void run() {
        msgLabel.setText(message);
        // Packs and re-centres because the message length changes the dialog size.
        pack();
        SwingUtil.setLocationRelativeTo(PleaseWaitWithTimeFrame.this, null);
      }
    };
    SwingUIUpdate.modifyUI(r, false, true);
  }

  public void setProgressRange(final int min, final int max) {
    Runnable r = new Runnable() {
      public void run() {
        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
      }      
    };
    SwingUIUpdate.modifyUI(r, false);
  }

  public void progress (final int byValue) {
    Runnable r = new Runnable() {
      public void run() {
        // An increment that would pass the maximum wraps to the minimum first. In a range of 0 to
        // 100 at 95, progress(10) gives 10.
        if (progressBar.getValue() + byValue > progressBar.getMaximum()) {
          progressBar.setValue(progressBar.getMinimum()); 
        }
        progressBar.setValue(progressBar.getValue() + byValue);
      }
    };
    SwingUIUpdate.modifyUI(r, false);
  }
  
  public void reset() {
    Runnable r = new Runnable() {
      public void run() {
        progressBar.setValue(progressBar.getMinimum());  
      }
    };

    SwingUIUpdate.modifyUI(r, false);
  }        

  private class FocusEventListener 
  implements AWTEventListener {

    public void eventDispatched(AWTEvent event) {
      if (event instanceof WindowEvent) {
        WindowEvent we = (WindowEvent)event;
        if (event.getID() == WindowEvent.WINDOW_GAINED_FOCUS && we.getWindow() != PleaseWaitWithTimeFrame.this) {
          enforceFocus();
        }
      } 
      
    }

  }

  private class LongOperationExecutionThread 
  extends NamedThread {

    public LongOperationExecutionThread (Runnable target) {
      super(target);
    }

    /**
     * The finally block clears the flag, hides the dialog and wakes execute even if the target
     * throws.
     */
    public void run() {
      try {
        super.run();        
      } finally {
        synchronized (PleaseWaitWithTimeFrame.this) {
          setOperationRunning(false);
          
          EventQueue.invokeLater(new Runnable(){
            public void run() {
              setVisible(false);
            }
          });
          PleaseWaitWithTimeFrame.this.notifyAll();
        }
      }
    }
  }
    
  private boolean isOperationRunning() {
    synchronized (this) {
      return mRunning;
    }
  }
  
  private void setOperationRunning(boolean value) {
    synchronized (this) {
      mRunning = value;
    }
  }
  
  private void makeVisibleIfRunning() {
    if (isOperationRunning()) {
      setVisible(true);
    }
  }
  
  private FocusEventListener mFocusEventListener;
  
  /**
   * Executes the operation represented by the target argument using a separate thread and makes this window
   * visible to provide feedback to the user. This window will appear immediately if 
   * {@link #isShowImmediately()} returns true, otherwise it will appear only if the operation takes longer 
   * than the configured waiting time. It is not shown if another instance is already running (see
   * {@link #setRunning(boolean)}). After the operation has been completed the window will hide again.
   */
  public void execute(final Runnable target) {
    final boolean dispatchThread = EventQueue.isDispatchThread();             
    // We could be in a worker thread and still have a modal dialog on it's way. We cannot check for
    // modal dialogs but we can check for the tree lock. If we hold it then another thread will block.
    final boolean nonblocking = !dispatchThread || Thread.holdsLock(getTreeLock());
    final boolean canRun = setRunning(true);
    setOperationRunning(true);
    // Modal path only when running on the event thread without the tree lock. Here the modal
    // setVisible blocks but keeps dispatching events until the worker hides the dialog.
    if (!nonblocking && canRun) {
      // Here we start the operation before showing the Dialog. The modal setVisible call
      // blocks until the operation has finished.
      setModal(true);
      LongOperationExecutionThread t = new LongOperationExecutionThread(target);
      t.start();
      try {
        if (!isShowImmediately()) {
          synchronized (this) {
            if (isOperationRunning()) {
              // Waits up to mTimeToSleep. notifyAll from the worker ends the wait early. The check
              // under the lock avoids waiting after the finish has already been signalled.
              wait(mTimeToSleep);
            }
          }
        } 
        makeVisibleIfRunning();
                
      } catch (InterruptedException e) {
        t = null;
      }      
    } else {
      LongOperationExecutionThread t = new LongOperationExecutionThread(target);      
      t.start();
      try {
        if (!isShowImmediately()) {
          synchronized (this) {
            if (isOperationRunning()) {
              wait(mTimeToSleep);
            }
          }        
        } 
        // Only the call that claimed the class-wide flag shows its dialog. Others just wait for
        // the operation.
        if (canRun) {          
          Runnable show = new Runnable() {
            public void run() {
              if (isOperationRunning()) {
                makeVisibleIfRunning();
              }
            }
          };
          EventQueue.invokeLater(show);
        }
        // Polls because a wait can end by timeout as well as by notification. The flag is checked
        // again under the lock before each wait.
        while (isOperationRunning()) {
          synchronized (this) {
            if (isOperationRunning()) {
              wait(mTimeToSleep);
            }
          }
        }
        
      } catch (InterruptedException e) {
        t = null;
      }
    }
    // An interrupt received while waiting is swallowed and not passed to the caller.
    Thread.interrupted(); // clear the interrupted status
    // We must remove the listener now, so no further focus events will prohibit the transfer of the focus to the
    // next dialog.
    Toolkit.getDefaultToolkit().removeAWTEventListener(mFocusEventListener);    
    // Releases the class-wide flag only if this call claimed it.
    if (canRun) {  
      setRunning(false);
    }
    Runnable r = new Runnable() {
      public void run() {
        dispose();
        ApplicationFrame.release();
      }                
    };
    // Dispose and release run on the event thread: directly if already there, otherwise queued.
    if (dispatchThread) {
      r.run();
    } else {
      EventQueue.invokeLater(r);
    }
  }
 
  /**
   * Returns true if the option to show this dialog immediately is set, otherwise false.
   * @return True if the dialog will be shown immediately, otherwise false.
   */
  private boolean isShowImmediately() {
    return (mOption & SHOW_IMMEDIATELY) != 0;
  }
  
  /**
   * Sets the specified options of this dialog. For a list of available options please see constants defined within this class.
   * @param options Options to set. For a list of available options please see constants defined within this class.
   */
  public void setOptions(int options) {
    mOption = options;
    progressBar.setVisible((options & OPTION_PROGRESSBAR) != 0);
  }

  public int getProgressPosition() {
    return progressBar.getValue(); 
  }

  public int getProgressMin() {
    return progressBar.getMinimum();
  }

  public int getProgressMax() {
    return progressBar.getMaximum();
  }
  
  public void enforceFocus() {
    toFront();
    SwingUtil.requestFocusInWindow(this);
  }


}
