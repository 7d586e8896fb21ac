package de.dorrevia.mtext.editor.ui;

/**
 * This is the basic status line label that shows text.
 */
public abstract class StatusLineLabel extends AbstractStatusLineComponent
{
    // The text that is shown by the label
    private String mText = null;

    /**
     * Create a new empty status line label.
     *
     * @param parent the status line that contains this label
     */
    public StatusLineLabel(StatusLine parent)
    {
        super(parent);
    }

    /**
     * Set the text of this status line label.
     *
     * @param text the new text to be shown in this label
     */
    protected void setText(String text)
    {
        // Every call refreshes, even when the text is unchanged.
        mText = text;
        refresh();
    }

    /**
     * Get the text of this status line label.
     *
     * @return the text shown in this status line label
     */
    public String getText()
    {
        // Returns null until setText is first called.
        return mText;
    }

    /**
     * Each subclass returns its own constant code.
     */
    public abstract int getType();
}
