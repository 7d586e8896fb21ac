package de.dorrevia.mtext.workbench.common.property;

/**
 * Sets a property that depends on another one of the same source (see CompoundProperty). Its
 * value is read from the source when the command runs, i.e. after the commands before it in the
 * same compound command have set the property it depends on.
 */
public class SetLoadedValueCommand extends SetValueCommand
{
    private final DependentProperty mDependentProperty;

    public SetLoadedValueCommand(String propertyLabel, DependentProperty dependentProperty)
    {
        super(propertyLabel);
        mDependentProperty = dependentProperty;
    }

    @Override
    protected Object getPropertyValue()
    {
        return mDependentProperty.getPropertyValue(getTarget());
    }
}
