package de.dorrevia.mtext.util.source;

/**
 * A root syntax element is the root of a tree of syntax elements. It allows adding/removing property
 * change listeners.
 */
public interface IRootSyntaxElement extends ISyntaxElement {

    /**
     * Adds the given listener to the list of property change listeners.
     */
    void addPropertyChangeListener(final ISyntaxPropertyChangeListener listener);

    /**
     * Removes the given listener from the list of property change listeners.
     */
    void removePropertyChangeListener(final ISyntaxPropertyChangeListener listener);
}
