package de.dorrevia.mtext.util.source;

/**
 * Interface for property change listeners of syntax trees.
 */
public interface ISyntaxPropertyChangeListener {
    /**
     * Called if a property has been changed.
     * 
     * @param event
     *            event object containing the information about the changes made
     */
    void propertyChanged(final SyntaxPropertyChangeEvent event);
}
