/*
 * Reverses an insertion by removing the recorded object from whatever holds it: an owner from its
 * handler, a configuration wrapper from its owner, a marking from its parent configuration.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;

public class MarkingConfigurationInsertUndo implements IUndoItem {
    private AbstractMomsConfigurationObject  mObject;
    
    public MarkingConfigurationInsertUndo(AbstractMomsConfigurationObject object)
    {
        mObject = object;
    }
    
    /*
     * (nicht-Javadoc)
     * @see de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.IUndoItem#undo()
     */
    @Override
    public void undo()
    {
        // ExtensionOwner is tested first; an object matching none of the three types is left
        // untouched.
        if(mObject instanceof ExtensionOwner) {
            ExtensionOwner stack = (ExtensionOwner)mObject;
            stack.getHandler().deleteOwner(stack);
        }
        else if(mObject instanceof MarkingConfigurationWrapper) {
            
            MarkingConfigurationWrapper conf = (MarkingConfigurationWrapper)mObject;
            // The wrapper's own owner back-reference locates the container to remove it from.
            conf.getOwner().removeMarkingConfigurationWrapper(conf);
        }
        else if(mObject instanceof MarkingWrapper) {
            MarkingWrapper marking = (MarkingWrapper)mObject;
            marking.getParent().removeMarkingWrapper(marking);
        }
    }
}
