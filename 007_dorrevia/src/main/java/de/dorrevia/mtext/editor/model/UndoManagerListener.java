package de.dorrevia.mtext.editor.model;

/**
 * This listener is informed, when the undo or redo state changed.
 */
public interface UndoManagerListener {

    /**
     * Gets called when the undo state changes.
     *
     * @param manager the manager which state changed.
     * @param undoAvailable the new state.
     */
    public void undoStateChanged(UndoManager manager, boolean undoAvailable);


    /**
     * Gets called when the redo state changes.
     *
     * @param manager the manager which state changed.
     * @param redoAvailable the new state.
     */
    public void redoStateChanged(UndoManager manager, boolean redoAvailable);

}
