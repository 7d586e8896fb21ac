/*
 * Property descriptor that opens a UnitValuesCellEditor titled with the property's display name,
 * passing on the left-offset mode and syntax element it was built with.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class UnitValuesPropertyDescriptor extends UnitValuePropertyDescriptor
{
    private final boolean mLeftOffsets;
    private ISyntaxElement mSyntaxElement;

    public UnitValuesPropertyDescriptor(Object id, String displayName,
            boolean leftOffsets, ISyntaxElement syntaxElement)
    {
        super(id, displayName);
        mLeftOffsets = leftOffsets;
        mSyntaxElement = syntaxElement;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new UnitValuesCellEditor(parent, getDisplayName(), mLeftOffsets,
                mSyntaxElement);
        // Only a validator set on this descriptor is copied to the editor; without one the editor
        // keeps its own.
        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }
        return editor;
    }
}
