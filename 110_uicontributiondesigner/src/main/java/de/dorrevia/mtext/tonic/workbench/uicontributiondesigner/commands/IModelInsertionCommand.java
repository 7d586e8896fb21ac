package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

/**
 * Command interface to support undo/redo for model insertion operations.
 */

public interface IModelInsertionCommand {

    /**
     * Calculates the index a redo command needs to be send to.
     * 
     * @return the calculated index
     */
    int generateRedoIndex();

    /**
     * Calculates the index an undo command needs to be send to.
     * 
     * @return the calculated index
     */
    int generateUndoIndex();
}
