package de.dorrevia.mtext.workbench.plainmodel.editor;

/**
 * Listener interface for events of changed content.
 */
public interface DocumentContentModifiedListener {
    
    /**
     * Notify that the content was modified.
     */
    public void contentModified();
    
}
