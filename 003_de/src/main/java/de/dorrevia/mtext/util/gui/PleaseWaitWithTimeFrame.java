/*
 * Shows a wait dialog with a message and an optional progress bar while a long operation runs on
 * its own thread. Unless SHOW_IMMEDIATELY is set, the dialog appears only if the operation
 * outlasts a delay, which is 2000 ms by default. execute starts a LongOperationExecutionThread and
 * waits on this dialog's monitor for up to mTimeToSleep. It then shows the dialog if mRunning is
 * still true. The thread's finally block clears mRunning, hides the dialog and calls notifyAll on
 * that same monitor, which ends the wait. A class-wide RUNNING flag lets only one execute call at
 * a time show its dialog, and execute finally removes the focus listener and disposes the dialog.
 */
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

public class PleaseWaitWithTimeFrame extends JDialog implements IProgressBar, IProgressBarExecutor
{
    /**
     * Milliseconds execute waits before showing the dialog; also the length of each polling wait
     * in the non-modal path.
     */
    private final long mTimeToSleep;

    private static final long serialVersionUID = -975877996512862512L;
    
    protected static final String RESOURCE_NAME = "de.dorrevia.mtext.util.gui.PleaseWaitWithTimeFrame"; 
    protected static final String FRAME_ID_TITLE = "FrameTitle";
    protected static final String LABEL_ID_WAIT = "LabelWait";
    
    /**
     * Bit set of the option constants below; the constructor replaces this default through
     * setOptions.
     */
    protected int mOption = OPTION_PROGRESSBAR;

    /** No options. */
    public static final int OPTION_NONE             = 0x00;
    /** Shows this please wait screen immediately.
     *  Otherwise the screen is shown after some time delay. */
    public static final int SHOW_IMMEDIATELY        = 0x01;
    /** If this option is defined, a progress bar is shown. */
    public static final int OPTION_PROGRESSBAR      = 0x02;

    private JPanel mainPanel = new JPanel(new BorderLayout(0, 3));
    private JLabel msgLabel = new JLabel();
    private JProgressBar progressBar = new JProgressBar();
    private Localizator localizator;
    /**
     * True while the operation counts as running; read and written under this object's monitor,
     * which is also the monitor execute waits on.
     */
    private boolean mRunning = true;
    /**
     * Class-wide guard, accessed under the class monitor in setRunning, so that at most one
     * execute call at a time holds the right to show its dialog.
     */
    private static boolean RUNNING = false;

    private FocusEventListener mFocusEventListener;

    /**
     * Claims or releases the class-wide guard. Claiming returns false while the guard is already
     * held; releasing always succeeds, so only a caller that got true should release it, as
     * execute does with canRun.
     */
    public static boolean setRunning(boolean running)
    {
        synchronized (PleaseWaitWithTimeFrame.class)
        {
            if (running && RUNNING)
            {
                return false;
            }
            RUNNING = running;
            return true;
        }
    }
    
    public PleaseWaitWithTimeFrame(ImageIcon icon, Locale locale, int options)
    {
        // The show delay defaults to 2000 ms.
        this(icon, locale, options, 2000);
    }

    public PleaseWaitWithTimeFrame(ImageIcon icon, Locale locale,
            int options, long timeToSleep)
    {
        // The owner frame comes from ApplicationFrame here and is released through
        // ApplicationFrame.release when execute disposes the dialog.
        super(ApplicationFrame.getOwnerFrame(icon));
        
        this.mTimeToSleep = timeToSleep;
        
        this.localizator = new Localizator(RESOURCE_NAME);
        this.localizator.changeLocale(locale);

        initComponents();
        
        if (icon != null)
        {
            setIconImage(icon.getImage());
        }
        
        // Runs after initComponents, because setOptions toggles the visibility of the progress bar
        // that initComponents has already placed.
        setOptions(options);
    }

    private void initComponents()
    {
        this.localizator.addComponent(this, FRAME_ID_TITLE);
        
        // The user cannot close the window; it goes away only when the operation ends and execute
        // disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        mFocusEventListener = new FocusEventListener();
        // Receives window focus events for all windows of the application, not just this dialog;
        // execute removes the listener again once the operation is over.
        Toolkit.getDefaultToolkit().addAWTEventListener(mFocusEventListener, AWTEvent.WINDOW_FOCUS_EVENT_MASK);
        
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 15, 20, 15));

        this.localizator.addComponent(msgLabel, LABEL_ID_WAIT);
        mainPanel.add(msgLabel, BorderLayout.NORTH);

        setProgressRange(0, 100);
        progressBar.setValue(0);
        mainPanel.add(progressBar, BorderLayout.CENTER);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        SwingUtil.setLocationRelativeTo(this, null);
    }

    @Override
    public void setMessage(String message)
    {
        msgLabel.setText(message);
        // Repacks and recenters because a different text changes the preferred size. Unlike the
        // progress methods, this runs on the calling thread.
        pack();
        SwingUtil.setLocationRelativeTo(this, null);
    }
    
    @Override
    public void setProgressRange(final int min, final int max)
    {
        // Passed to SwingUIUpdate without blocking: it runs at once if the calling thread may
        // modify the UI, otherwise later on the event dispatch thread.
        Runnable r = new Runnable() 
        {
            @Override
            public void run()
            {
                progressBar.setMinimum(min);
                progressBar.setMaximum(max);
            }    
        };
        SwingUIUpdate.modifyUI(r, false);
    }
    
    @Override
    public void progress(final int byValue)
    {
        Runnable r = new Runnable() 
        {
            @Override
            public void run()
            {
                // Wraps around instead of clamping: with range 0..100, value 95 and byValue 10,
                // the sum 105 exceeds 100, so the value is reset to 0 and then set to 10.
                if (progressBar.getValue() + byValue > progressBar.getMaximum())
                {
                    progressBar.setValue(progressBar.getMinimum());
                }
                progressBar.setValue(progressBar.getValue() + byValue);
            }    
        };
        SwingUIUpdate.modifyUI(r, false);
    }
    
    @Override
    public void reset()
    {
        Runnable r = new Runnable() 
        {
            @Override
            public void run()
            {
                progressBar.setValue(progressBar.getMinimum());
            }    
        };
        SwingUIUpdate.modifyUI(r, false);
    }
    
    private class FocusEventListener implements AWTEventListener
    {
        @Override
        public void eventDispatched(AWTEvent event)
        { 
            if (event instanceof WindowEvent)
            {
                WindowEvent we = (WindowEvent)event;
                // Whenever any other window gains focus, the dialog brings itself to the front and
                // requests focus again.
                if (event.getID() == WindowEvent.WINDOW_GAINED_FOCUS && we.getWindow() != PleaseWaitWithTimeFrame.this)
                { 
                    enforceFocus();
                }
            }
        }
    }
    
    /**
     * Runs the operation and, however it ends, marks it finished and wakes the waiting caller.
     */
    private class LongOperationExecutionThread extends NamedThread
    {
        public LongOperationExecutionThread(Runnable target)
        {
            super(target);
        }

        @Override
        public void run()
        {
            try
            {
                // Runs the target passed to the constructor through NamedThread.
                super.run();
            }
            finally
            {
                // Same monitor as the waits in execute, so clearing the flag and calling notifyAll
                // cannot slip between a waiter's flag check and its wait.
                synchronized (PleaseWaitWithTimeFrame.this)
                {
                    setOperationRunning(false);
                    
                    // Hiding is queued on the event dispatch thread; in the modal path, this is
                    // what makes the blocking setVisible(true) in execute return.
                    EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setVisible(false);
                        }
                    });
                    
                    // Wakes execute from wait(mTimeToSleep) before the delay runs out.
                    PleaseWaitWithTimeFrame.this.notifyAll();                    
                }
            }
        }
    }

    private boolean isOperationRunning()
    {
        synchronized (this)
        {
            return mRunning;
        }
    }

    private void setOperationRunning(boolean value)
    {
        synchronized (this)
        {
            mRunning = value;
        }
    }

    /**
     * Skips showing when the operation has already ended, so a short operation never shows the
     * dialog.
     */
    private void makeVisibleIfRunning()
    {
        if (isOperationRunning())
        {
            setVisible(true);
        }
    }
    
    /**
     * Runs the operation on a new thread and returns only after it has finished or a wait was
     * interrupted.
     */
    @Override
    public void execute(Runnable operation)
    {
        boolean dispatchThread = EventQueue.isDispatchThread();
        // The modal path is used only on the event dispatch thread when the caller does not hold
        // the AWT tree lock; every other caller blocks in its own polling loop below.
        boolean nonblocking = !dispatchThread || Thread.holdsLock(getTreeLock());

        // canRun is false when another execute call already holds the guard; the operation still
        // runs, but this dialog is never shown.
        final boolean canRun = setRunning(true);
        // Set before the thread starts so the waits below see the operation as running.
        setOperationRunning(true);

        if (!nonblocking && canRun)
        {
            // setVisible(true) on a modal dialog blocks while still dispatching events, so the
            // event dispatch thread stays responsive until the thread's finally block hides the
            // dialog.
            setModal(true);
            LongOperationExecutionThread t = new LongOperationExecutionThread(operation);
            t.start();
            try
            {
                if (!isShowImmediately())
                {
                    synchronized (this)
                    {
                        // Checked under the monitor so that an operation that has already finished
                        // is not waited out for the full delay.
                        if (isOperationRunning())
                        {
                            wait(mTimeToSleep);
                        }
                    }
                }
                
                makeVisibleIfRunning();
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the waiting; the operation thread is not stopped, and the
                // cleanup below still runs.
                t = null;
            }
        }
        else
        {
            LongOperationExecutionThread t = new LongOperationExecutionThread(operation);
            t.start();
            try
            {
                if (!isShowImmediately())
                {
                    synchronized (this)
                    {
                        // Waits for the delay, or until notified, before showing the dialog.
                        wait(mTimeToSleep);
                    }
                }

                if (canRun)
                {
                    // Showing is queued on the event dispatch thread because this caller is either
                    // not on it or holds the tree lock.
                    Runnable show = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isOperationRunning())
                            {
                                makeVisibleIfRunning();
                            }
                        }
                    };

                    EventQueue.invokeLater(show);
                }

                // Polls in slices of mTimeToSleep, each cut short by the thread's notifyAll, until
                // the flag is cleared.
                while (isOperationRunning())
                {
                    synchronized (this)
                    {
                        if (isOperationRunning())
                        {
                            wait(mTimeToSleep);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                t = null;
            }
        }

        // Clears any pending interrupt status of the calling thread.
        Thread.interrupted();
        Toolkit.getDefaultToolkit().removeAWTEventListener(mFocusEventListener);
        // Only the caller that claimed the class-wide guard releases it.
        if (canRun)
        {
            setRunning(false);
        }
        
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                dispose();
                ApplicationFrame.release();
            }
        };
        
        // Disposes directly on the event dispatch thread; from any other thread, the disposal is
        // queued there.
        if (dispatchThread)
        {
            r.run();
        }
        else
        {
            EventQueue.invokeLater(r);
        }
    }
    
    private boolean isShowImmediately()
    {
        // Example: options 0x03 (SHOW_IMMEDIATELY | OPTION_PROGRESSBAR) gives 0x01 here, so
        // execute skips the initial delay.
        if ((mOption & SHOW_IMMEDIATELY) != 0)
        {
            return true;
        }
        return false;
    }
    
    public void setOptions(int options)
    {
        this.mOption = options;
        // Only the OPTION_PROGRESSBAR bit affects the bar; the other bits are just stored for
        // execute.
        this.progressBar.setVisible((options & OPTION_PROGRESSBAR) != 0);
    }
    
    public int getProgressPosition()
    {
        // Read on the calling thread, so it may lag behind updates that progress has queued but
        // not yet run.
        return this.progressBar.getValue();
    }
    
    public int getProgressMin()
    {
        return this.progressBar.getMinimum();
    }
    
    public int getProgressMax()
    {
        return this.progressBar.getMaximum();
    }
    
    public void enforceFocus()
    {
        this.toFront();
        SwingUtil.requestFocusInWindow(this);
    }
}
