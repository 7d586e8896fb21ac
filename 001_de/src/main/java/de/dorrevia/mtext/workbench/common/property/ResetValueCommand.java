package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Undoable command that resets a property of a property source to its default. Undo sets the
 * former value again.
 */
public class ResetValueCommand extends Command
{
    private IPropertySource mTarget;
    private Object mPropertyId;
    private Object mUndoValue;

    public void setTarget(IPropertySource target)
    {
        mTarget = target;
    }

    public void setPropertyId(Object propertyId)
    {
        mPropertyId = propertyId;
    }

    /**
     * Only a property that is set can be reset.
     */
    @Override
    public boolean canExecute()
    {
        return mTarget != null && mTarget.isPropertySet(mPropertyId);
    }

    @Override
    public void execute()
    {
        mUndoValue = mTarget.getPropertyValue(mPropertyId);
        mTarget.resetPropertyValue(mPropertyId);
    }

    @Override
    public void undo()
    {
        mTarget.setPropertyValue(mPropertyId, mUndoValue);
    }
}
