package de.dorrevia.mtext.workbench.searchtree.modeltree;

/**
 * What the undo/redo operations of the model tree editor change on its page.
 */
public interface IModelTreePageActions {

    void setSortingAvailable(boolean availability);
}
