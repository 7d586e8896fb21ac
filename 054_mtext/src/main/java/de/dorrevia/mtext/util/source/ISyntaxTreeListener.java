package de.dorrevia.mtext.util.source;

/**
 * Listener interface that informs about any change in the model of the syntax
 * tree.
 */
public interface ISyntaxTreeListener {
    /**
     * Callback for basic changes to the underlying syntax tree.
     * 
     * @param event
     *            the structure change event that has been fired
     */
    void structureChanged(SyntaxTreeEvent event);
}
