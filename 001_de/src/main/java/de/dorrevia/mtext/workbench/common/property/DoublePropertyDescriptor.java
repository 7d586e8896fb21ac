/*
 * Edits a double property as text. The validator checks for a number and, optionally, a range, and
 * it always accepts one configurable default value. The two converter methods map between model
 * values and editor text. Null or the default value in the model appear as an empty field, and an
 * empty field or the default value typed in are stored as null.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Edits a double value.
 */
public class DoublePropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter
{
    // -------------------------------------------------------------------------------------------
    private final double mDefaultValue;

    // -------------------------------------------------------------------------------------------
    public DoublePropertyDescriptor(Object id, String displayName)
    {
        // -Double.MAX_VALUE and Double.MAX_VALUE leave the range open, so zero and negative
        // values are accepted.
        this(id, displayName, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    // -------------------------------------------------------------------------------------------
    public DoublePropertyDescriptor(Object id, String displayName, double min, double max)
    {
        this(id, displayName, min, max, false);
    }

    // -------------------------------------------------------------------------------------------
    public DoublePropertyDescriptor(Object id, String displayName, double min, double max, boolean allowNull)
    {
        // Double.MAX_VALUE as the default value means only that exact number is treated as "the
        // default".
        this(id, displayName, min, max, allowNull, Double.MAX_VALUE);
    }

    // -------------------------------------------------------------------------------------------
    public DoublePropertyDescriptor(Object id, String displayName, double min, double max, boolean allowNull, double defaultValue)
    {
        super(id, displayName);
        // The default value is checked before the range. A default of -1 with min 0 is therefore
        // still accepted by the validator and then stored as null.
        mDefaultValue = defaultValue;
        setValidator(createValidator(min, max, allowNull));
    }

    ICellEditorValidator createValidator(final double min, final double max, final boolean allowNull)
    {
        return new ICellEditorValidator()
        {
            // -------------------------------------------------------------------------------------------
            public String isValid(Object value)
            {
                // Check if null or empty is allowed
                if (allowNull && (value == null || value.toString().equals("")))
                {
                    return null;
                }

                // Null or empty is not allowed -> error
                if (value == null || value.toString().length() == 0)
                {
                    return Messages.format("DoublePropertyDescriptor.INVALID_NUMBER", "");
                }

                // Check, if the value can be parsed
                try
                {
                    double doubleValue = Double.parseDouble(value.toString());

                    // The default value is accepted even when it lies outside min and max.
                    if (doubleValue == DoublePropertyDescriptor.this.mDefaultValue)
                    {
                        return null;
                    }
                    else if (doubleValue < min || doubleValue > max)
                    {
                        // A max equal to Double.MAX_VALUE means only a lower bound exists. With
                        // min 1, entering "0.5" reports VALUE_TOO_SMALL with "1.0".
                        if (max == Double.MAX_VALUE)
                        {
                            return Messages.format(Messages.getString("DoublePropertyDescriptor.VALUE_TOO_SMALL"), new String[] { Double
                                .toString(min) });
                        }

                        else if (min == Double.MIN_VALUE)
                        {
                            return Messages.format(Messages.getString("DoublePropertyDescriptor.VALUE_TOO_BIG"), new String[] { Double
                                .toString(max) });
                        }

                        else
                        {
                            // When both bounds are real, the message names both. For min 0 and max
                            // 100, entering "150" reports the range 0.0 to 100.0.
                            return Messages.format("DoublePropertyDescriptor.VALUE_OUT_OF_RANGE", new String[] { Double.toString(min),
                                Double.toString(max) });
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                catch (NumberFormatException e)
                {
                    // Value can not be parsed -> error
                    return Messages.format("DoublePropertyDescriptor.INVALID_NUMBER", value.toString());
                }
            }

            // -------------------------------------------------------------------------------------------
        };
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // This is a plain text editor, so the converter methods below handle the change between
        // text and Double.
        CellEditor editor = new TextCellEditor(parent);

        ICellEditorValidator validator = getValidator();
        if (validator != null)
        {
            editor.setValidator(validator);
        }
        return editor;
    }

    // -------------------------------------------------------------------------------------------
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
    {
        // A reset passes null, which means "no value"
        String str = value == null ? "" : value.toString();

        try
        {
            // An empty field clears the property.
            if (str.length() == 0)
                return null;

            Double result = Double.valueOf(str);
            // Typing the default value also stores null. With a default of -1, entering "-1"
            // leaves the property unset.
            return result.doubleValue() == mDefaultValue ? null : result;
        }
        catch (NumberFormatException e)
        {
            // should never happen because of validator
            return null;
        }
    }

    // -------------------------------------------------------------------------------------------
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
    {
        if (value == null)
        {
            return "";
        }
        else if (value instanceof Number)
        {
            // A value equal to the default is shown as an empty field, the reverse of
            // editorToProperty.
            if (((Number) value).doubleValue() == mDefaultValue)
            {
                return "";
            }

            // Numbers are turned into text because the text cell editor works with strings. Any
            // other non-null value is passed through unchanged.
            value = value.toString();
        }

        return value;
    }
}
