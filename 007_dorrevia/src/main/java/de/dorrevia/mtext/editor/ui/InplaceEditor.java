package de.dorrevia.mtext.editor.ui;

/**
 * Interface for an In-Place editor instance.
 * The instance is produced by a factory provided by the UI
 */
public interface InplaceEditor {

    /**
     * Tells the editor it is no longer needed, and he should remove itself
     */
    public void dispose();
}
