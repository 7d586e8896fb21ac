package de.dorrevia.mtext.editor.ui;

/**
 * This status line separator can be used to separate other fields of the status line.
 */
public abstract class StatusLineSeparator extends StatusLineLabel
{
    /**
     * Create a new status line separator field.
     *
     * @param parent the parent status line
     */
    public StatusLineSeparator(StatusLine parent)
    {
        // No text is set, so getText() returns null.
        super(parent);
    }

    public int getType()
    {
        return 1;
    }
}
