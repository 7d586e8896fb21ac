/*
 * Describes a UnitValue property: its text is localized for display, and it is edited through a
 * UnitValueTonicCellEditor with relative values turned off. The attached validator checks three
 * things in order. It rejects empty input unless empty values are allowed. It then parses the text
 * and rejects negative lengths. Any parse or conversion failure yields a general invalid-value
 * message that includes the offending text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * This property descriptor is for editing UnitValue properties in the DOM model.
 * 
 */
public class UnitValueTonicPropertyDescriptor extends UnitValuePropertyDescriptor
{

    /**
     * Decides whether a null or empty string passes the validator; the two-argument constructor
     * sets it to false.
     */
    private final boolean mAllowEmpty;

    public UnitValueTonicPropertyDescriptor(Object id, String displayName)
    {
        this(id, displayName, false);
    }

    public UnitValueTonicPropertyDescriptor(Object id, String displayName, boolean allowEmpty)
    {
        super(id, displayName);
        mAllowEmpty = allowEmpty;
    }

    @Override
    public ILabelProvider getLabelProvider()
    {
        return new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                // String.valueOf turns a null element into the text "null" before localization.
                return UnitValueActionAdapter.localize(String.valueOf(element));
            }
        };
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // Relative units are disabled here, and the single-argument constructor leaves empty
        // values off in the spinner.
        CellEditor editor = new UnitValueTonicCellEditor(false);
        // The control must exist before the validator is attached and before the editor is
        // returned to the property sheet.
        editor.create(parent);
        editor.setValidator(new ICellEditorValidator()
        {
            @Override
            public String isValid(Object value)
            {
                // The empty check runs before parsing, so an empty string gets the specific
                // no-value message rather than the generic parse-error message.
                if (!mAllowEmpty && (value == null || value.toString().equals("")))
                {
                    return Messages.getString("UnitValueTonicPropertyDescriptor.UNIT_VALUE_PROPERTY_INVALID_NO_VALUE"); //$NON-NLS-1$
                }
                try
                {
                    // The amount is compared in centimetres whatever unit was typed. For example,
                    // "-0.5cm" gives -0.5 < 0 and is reported as out of range, while 0 is
                    // accepted.
                    UnitValue unitValue = UnitValue.parse(value.toString(), UnitValue.Unit.CM);
                    if (unitValue.getValue(UnitValue.Unit.CM) < 0)
                    {
                        return Messages.getString("UnitValueTonicPropertyDescriptor.UNIT_VALUE_PROPERTY_INVALID_OUT_OF_RANGE"); //$NON-NLS-1$
                    }
                    else
                    {
                        // Under the ICellEditorValidator contract, returning null marks the value
                        // as valid.
                        return null;
                    }
                }
                catch (Exception e)
                {
                    // An unparsable value is reported as invalid below.
                }
                // Only reached when parsing or unit conversion threw an exception.
                return Messages.format("UnitValueTonicPropertyDescriptor.UNIT_VALUE_PROPERTY_INVALID", String //$NON-NLS-1$
                        .valueOf(value));
            }
        });
        return editor;
    }
}
