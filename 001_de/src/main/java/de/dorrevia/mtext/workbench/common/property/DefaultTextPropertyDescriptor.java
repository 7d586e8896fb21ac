package de.dorrevia.mtext.workbench.common.property;

/**
 * A text property descriptor class with a flag, if we have the default property value.
 */
public class DefaultTextPropertyDescriptor extends TextPropertyDescriptorFix implements IDefaultPropertyDescriptor
{

    // -------------------------------------------------------------------------------------------
    private final boolean mDefault;

    // -------------------------------------------------------------------------------------------
    /**
     * Creates the new property descriptor.
     *
     * @param id
     *            identifier of property (used as key in hash maps)
     * @param displayName
     *            name to show in properties view
     * @param defaultProperty 
     *           true, if we have the default value
     */
    public DefaultTextPropertyDescriptor(Object id, String displayName, boolean defaultProperty)
    {
        super(id, displayName);
        // Fixed at construction, so the flag does not follow later edits of the value.
        mDefault = defaultProperty;
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public boolean isDefault()
    {
        // Reports the state passed to the constructor.
        return mDefault;
    }
}
