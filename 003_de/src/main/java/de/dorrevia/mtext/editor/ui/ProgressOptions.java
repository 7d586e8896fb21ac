package de.dorrevia.mtext.editor.ui;

/**
 * Immutable set of display flags. Combine the constants with |, for example MESSAGE_LABEL |
 * PROGRESSBAR = 12.
 */
public class ProgressOptions
{
    private final int mValue;

    // If set a wait cursor will be shown
    public final static int WAIT_CURSOR = 1;

    // If set a cancel button will be shown
    public final static int CANCEL_BUTTON = 2;

    // If set a message will be shown
    public final static int MESSAGE_LABEL = 4;

    // If set a progress bar will be shown
    public final static int PROGRESSBAR = 8;

    // If set a progress label like 25/50 will be shown
    public final static int PROGRESS_LABEL = 16;

    // If set the current time will be shown
    public final static int TIME_LABEL = 32;

    /**
     * Every flag set, value 63.
     */
    public final static int ALL = WAIT_CURSOR | CANCEL_BUTTON | MESSAGE_LABEL
            | PROGRESSBAR | PROGRESS_LABEL | TIME_LABEL;

    public final static ProgressOptions OPTIONS_WAIT_CURSOR = new ProgressOptions(
            WAIT_CURSOR);

    public final static ProgressOptions OPTIONS_FULL = new ProgressOptions(ALL);

    public ProgressOptions(int options)
    {
        mValue = options;
    }

    private boolean isOption(int option)
    {
        // With a multi-bit mask this is true if any one of its bits is set.
        if ((mValue & option) > 0)
        {
            return true;
        }
        return false;
    }

    public boolean isWaitCursor()
    {
        return isOption(WAIT_CURSOR);
    }

    public boolean isShowCancelButton()
    {
        return isOption(CANCEL_BUTTON);
    }

    public boolean isShowMessage()
    {
        return isOption(MESSAGE_LABEL);
    }

    public boolean isShowProgressBar()
    {
        return isOption(PROGRESSBAR);
    }

    public boolean isShowProgressLabel()
    {
        return isOption(PROGRESS_LABEL);
    }

    public boolean isShowTime()
    {
        return isOption(TIME_LABEL);
    }

}
