package de.dorrevia.mtext.workbench.searchtree.modeltree;

import org.eclipse.jface.action.IAction;

/**
 * What the undo/redo operations of the model tree editor change on its page, and the page's
 * actions that the editor's action bar contributor binds to the global handlers.
 */
public interface IModelTreePageActions {

    void setSortingAvailable(boolean availability);

    IAction getDeleteNodeAction();

    IAction getRenameNodeAction();

    IAction getRefreshAction();
}
