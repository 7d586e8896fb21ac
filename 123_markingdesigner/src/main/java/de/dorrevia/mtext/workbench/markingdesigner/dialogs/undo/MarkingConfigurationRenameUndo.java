/*
 * Remembers an object's name at construction and writes it back on undo.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;

public class MarkingConfigurationRenameUndo implements IUndoItem {
    private AbstractMomsConfigurationObject    mObject;
    private String                             mOldName;

    public MarkingConfigurationRenameUndo(AbstractMomsConfigurationObject object)
    {
        super();
        mObject = object;
        // Read here, so the item must be created before the rename is applied; creating it
        // afterwards would restore the new name.
        mOldName = mObject.getName();
    }

    /*
     * (nicht-Javadoc)
     * @see de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.IUndoItem#undo()
     */
    @Override
    public void undo()
    {
        mObject.setName(mOldName);
        
    }
}
