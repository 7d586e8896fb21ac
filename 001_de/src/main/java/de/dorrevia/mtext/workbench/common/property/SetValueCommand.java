package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Undoable command that sets a property of a property source. Undo restores the former value, or
 * resets the property if it was not set before.
 */
public class SetValueCommand extends Command
{
    private IPropertySource mTarget;
    private Object mPropertyId;
    private Object mPropertyValue;
    private Object mUndoValue;
    private boolean mResetOnUndo;

    /**
     * @param propertyLabel the display name of the property, used as the label of the command
     */
    public SetValueCommand(String propertyLabel)
    {
        super(propertyLabel);
    }

    public void setTarget(IPropertySource target)
    {
        mTarget = target;
    }

    public IPropertySource getTarget()
    {
        return mTarget;
    }

    public void setPropertyId(Object propertyId)
    {
        mPropertyId = propertyId;
    }

    public Object getPropertyId()
    {
        return mPropertyId;
    }

    public void setPropertyValue(Object propertyValue)
    {
        mPropertyValue = propertyValue;
    }

    /**
     * Returns the value to set; subclasses may compute it when the command runs.
     */
    protected Object getPropertyValue()
    {
        return mPropertyValue;
    }

    @Override
    public void execute()
    {
        mResetOnUndo = !mTarget.isPropertySet(mPropertyId);
        mUndoValue = mTarget.getPropertyValue(mPropertyId);
        mTarget.setPropertyValue(mPropertyId, getPropertyValue());
    }

    @Override
    public void undo()
    {
        if (mResetOnUndo)
            mTarget.resetPropertyValue(mPropertyId);
        else
            mTarget.setPropertyValue(mPropertyId, mUndoValue);
    }
}
