/*
 * Base for a Swing progress dialog showing a message, a progress bar with a value/max label, the
 * current clock time and a cancel button, all held in one lazily built ProgressPanel. Subclasses
 * supply the dialog through createDialog, and getDialog creates it once and runs init to place the
 * panel and build a 200 ms timer that refreshes the time label. hideDialog disposes the dialog and
 * drops it, so the next show builds a fresh one. start and stop nest by a counter so only the
 * outermost pair shows and hides the dialog. Most panel updates are posted to the event thread
 * with invokeLater, and the cancel flag is guarded by a mutex.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

abstract class Progress implements IProgress, IProgressListener
{
    private static final String PROGRESS_TIME_FORMAT = "HH:mm:ss";

    private static final int REFRESH_TIME = 200;

    protected SwingUIDialog mDialog;

    protected ProgressPanel mProgressPanel;

    /**
     * Created by init; it stays null until a dialog has been built, which is why internalStart and
     * internalStop check it.
     */
    protected Timer timer = null;

    protected Date time;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat(
            PROGRESS_TIME_FORMAT);

    /**
     * Lock guarding mCanceled, so that isCanceled on any thread sees the value set by the cancel
     * action.
     */
    private Object mMutex = new Object();

    protected boolean mCanceled = false;

    protected ProgressOptions mOptions;

    /**
     * Nesting depth of start calls: the dialog is shown when the count goes from 0 to 1 and hidden
     * when it returns to 0. An extra stop makes it negative, so the following start does not reach
     * 1.
     */
    private int mStartCounter = 0;

    protected Progress(ProgressOptions options)
    {
        mOptions = options;
    }

    /**
     * Runs once for each new dialog. It stamps the current time and creates the refresh timer but
     * does not start it. It drops the decoration, makes the dialog non-modal so setVisible in
     * showDialog does not block the caller, and puts the panel in the root pane before sizing.
     */
    protected void init(JDialog dialog)
    {
        time = new Date(System.currentTimeMillis());
        getProgressPanel().getlbTime().setText(dateFormat.format(time));
        timer = new Timer(REFRESH_TIME, new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                time = new Date(System.currentTimeMillis());
                getProgressPanel().getlbTime().setText(dateFormat.format(time));
            }
        });

        dialog.setResizable(false);
        try
        {
            dialog.setUndecorated(true);
        }
        catch (IllegalComponentStateException e)
        {
            // dialog is already displayable, keep its decoration
        }
        dialog.setModal(false);

        JRootPane pane = dialog.getRootPane();
        pane.setLayout(new BorderLayout());
        pane.add(getProgressPanel(), BorderLayout.CENTER);
        updateDialogSize();
    }

    /**
     * Lazily creates the panel and replaces the cancel button's action with CancelAction; the
     * action's name becomes the button text.
     */
    private ProgressPanel getProgressPanel()
    {
        if (mProgressPanel == null)
        {
            mProgressPanel = new ProgressPanel(mOptions);
            Action cancelAction = new CancelAction("--Cancel");
            getProgressPanel().getBtCancel().setAction(cancelAction);
        }
        return mProgressPanel;
    }

    public int getProgressMax()
    {
        return getProgressPanel().getPbProgress().getMaximum();
    }

    public int getProgressMin()
    {
        return getProgressPanel().getPbProgress().getMinimum();
    }

    public int getProgressPosition()
    {
        return getProgressPanel().getPbProgress().getValue();
    }

    /**
     * Adds byValue on the event thread. If the sum would pass the maximum, the bar first wraps to
     * its minimum instead of clamping: with min 0, max 10, value 8 and byValue 5, it ends at 5.
     * The value/max label is rewritten only while the bar is determinate.
     */
    public void progress(final int byValue)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                JProgressBar progressBar = getProgressPanel().getPbProgress();
                if (progressBar.getValue() + byValue > progressBar.getMaximum())
                {
                    progressBar.setValue(progressBar.getMinimum());
                }
                progressBar.setValue(progressBar.getValue() + byValue);
                if (!progressBar.isIndeterminate())
                {
                    getProgressPanel().getlbProgress().setText(
                            progressBar.getValue() + " / "
                                    + progressBar.getMaximum());
                }
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Turning indeterminate on hides the value/max label. Turning it off rewrites the label text
     * and reapplies the options, which makes the label visible again only if PROGRESS_LABEL is
     * set.
     */
    public void setProgressIndeterminate(final boolean value)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                ProgressPanel progressPanel = getProgressPanel();
                JProgressBar progressBar = progressPanel.getPbProgress();
                progressBar.setIndeterminate(value);
                if (value)
                {
                    progressPanel.getlbProgress().setVisible(false);
                }
                else
                {
                    progressPanel.getlbProgress().setText(
                            progressBar.getValue() + " / "
                                    + progressBar.getMaximum());
                    progressPanel.applyOptions(mOptions);
                }
                updateDialogSize();
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Queued like the other setters, so getters called right after may still return the old range,
     * while later queued progress calls see the new one.
     */
    public void setProgressRange(final int min, final int max)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                JProgressBar progressBar = getProgressPanel().getPbProgress();
                progressBar.setMinimum(min);
                progressBar.setMaximum(max);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * The range always starts at 0. Its update is queued, while showing the dialog happens
     * synchronously inside start.
     */
    public void start(int progressRange)
    {
        setProgressRange(0, progressRange);
        start();
    }

    /**
     * Declared final, so subclasses change internalStart and internalStop rather than the
     * counting.
     */
    public final void start()
    {
        mStartCounter++;
        if (mStartCounter == 1)
        {
            internalStart();
        }
    }

    /**
     * Clears a cancel left from an earlier run before showing. The timer exists only after init
     * has run, which showDialog triggers only if one of the four display options is set.
     */
    void internalStart()
    {
        setCanceled(false);
        showDialog();
        if (timer != null)
        {
            timer.start();
        }
    }

    public final void stop()
    {
        mStartCounter--;
        if (mStartCounter == 0)
        {
            internalStop();
        }
    }

    /**
     * Stops the timer before the dialog is disposed; the next init replaces this timer with a new
     * one.
     */
    void internalStop()
    {
        if (timer != null)
        {
            timer.stop();
        }
        hideDialog();
    }

    /**
     * Applies the new options on the calling thread, resizes any existing dialog and shows the
     * dialog if the options display anything, whatever the start count is.
     */
    public void updateOptions(ProgressOptions newOp)
    {
        mOptions = newOp;
        if (mProgressPanel != null)
        {
            mProgressPanel.applyOptions(mOptions);
        }
        updateDialogSize();
        showDialog();
    }

    public ProgressOptions getOptions()
    {
        return mOptions;
    }

    /**
     * The dialog is only created and shown if message, bar, progress label or time is enabled; the
     * wait cursor and cancel button bits alone show nothing.
     */
    private void showDialog()
    {
        if (mOptions.isShowMessage() || mOptions.isShowProgressBar()
                || mOptions.isShowProgressLabel() || mOptions.isShowTime())
        {
            JDialog dialog = getDialog();
            dialog.setVisible(true);
        }
    }

    private void hideDialog()
    {
        if (mDialog != null)
        {
            mDialog.setVisible(false);
            mDialog.dispose();
            mDialog = null;
        }
    }

    protected void setCanceled(boolean canceled)
    {
        synchronized (mMutex)
        {
            mCanceled = canceled;
        }
    }

    public boolean isCanceled()
    {
        synchronized (mMutex)
        {
            return mCanceled;
        }
    }

    private void updateDialogSize()
    {
        if (mDialog != null)
        {
            ProgressPanel progressPanel = getProgressPanel();
            // Clearing the previous fixed size lets pack work out the natural height again instead
            // of reusing the old one.
            progressPanel.setPreferredSize(null);
            JLabel lbl = progressPanel.getlbProgress();
            // Width is the wider of the progress and message labels' preferred widths plus 16, at
            // least 200; for example, labels of 60 and 250 give 266.
            int width = lbl.getUI().getPreferredSize(lbl).width + 16;
            lbl = progressPanel.getlbText();
            width = Math.max(width, lbl.getUI().getPreferredSize(lbl).width
                    + 16);
            width = Math.max(width, 200);
            mDialog.applyDialogConfiguration();
            mDialog.pack();
            // The first pack gave the natural height, which is kept while the width is fixed; the
            // second pack applies that size before the dialog is centred on screen.
            Dimension dim = progressPanel.getSize();
            progressPanel.setPreferredSize(new Dimension(width, dim.height));
            mDialog.pack();
            mDialog.setLocationRelativeTo(null);
        }
    }

    public void setMessage(final String message)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                getProgressPanel().getlbText().setText(message);
                updateDialogSize();
            }
        };
        SwingUtilities.invokeLater(r);
    }

    public void setCancelText(final String text)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                getProgressPanel().getBtCancel().setText(text);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Must return a new dialog; it is called again after each hideDialog.
     */
    abstract SwingUIDialog createDialog();

    /**
     * Runnable that creates the dialog if needed and shows it through show().
     */
    class DialogThread implements Runnable
    {
        public void run()
        {
            Progress.this.getDialog().show();
        }
    }

    class CancelAction extends AbstractAction
    {
        private static final long serialVersionUID = -6663137823813008581L;

        public CancelAction(String name)
        {
            super(name);
        }

        /**
         * Only sets the flag; nothing here stops the work or hides the dialog.
         */
        public void actionPerformed(ActionEvent e)
        {
            Progress.this.setCanceled(true);
        }
    }

    /**
     * Creates the dialog on first use and after each hideDialog, running init on each new
     * instance.
     */
    SwingUIDialog getDialog()
    {
        if (mDialog == null)
        {
            mDialog = createDialog();
            init(mDialog);
        }
        return mDialog;
    }

}
