/*
 * Callbacks for tree actions: one before an action runs, one after it succeeds and one when it
 * fails, each given the action and its context objects.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.util.List;

public interface IActionListener {

    public void actionAboutToExecute(List<AbstractObject> contexts, AbstractTreeAction action);
    
    public void actionExecuted(List<AbstractObject> contexts, AbstractTreeAction action);

    public void actionFailed(List<AbstractObject> contexts, AbstractTreeAction action);
    
}
