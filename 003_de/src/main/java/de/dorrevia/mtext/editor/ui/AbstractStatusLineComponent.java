package de.dorrevia.mtext.editor.ui;

/**
 * Abstract base class to be used by all status line components.
 */
public abstract class AbstractStatusLineComponent implements IStatusLineComponent {

    /**
     * The status line this component belongs to.
     */
    protected StatusLine mParent;
    
    /**
     * Creates a new status line component for the given status line.
     * 
     * @param parent   the parent for this status line component
     */
    public AbstractStatusLineComponent(final StatusLine parent) {
        // The parent is stored exactly as passed, with no null check, so subclasses reach their
        // status line through mParent and may see null if constructed with it.
        setParent(parent);
    }
    
    /**
     * Sets the parent status line for this component.
     * 
     * @param parent   the new parent status line
     */
    private void setParent(final StatusLine parent) {
        mParent = parent;
    }
}
