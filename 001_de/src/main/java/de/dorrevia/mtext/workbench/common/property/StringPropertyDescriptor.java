package de.dorrevia.mtext.workbench.common.property;

/**
 * Descriptor for string properties, edited in a text cell.
 */
public class StringPropertyDescriptor extends TextPropertyDescriptorFix
{
    public StringPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }
}
