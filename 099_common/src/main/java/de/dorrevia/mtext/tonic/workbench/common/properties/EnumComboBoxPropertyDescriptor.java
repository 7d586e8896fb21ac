/*
 * Connects an enum-typed property to a read-only combo box in the property sheet by mapping enum
 * constants to combo indexes and back. The label provider, propertyToEditor and editorToProperty
 * share one index rule, and the cell editor from createPropertyEditor routes its reads and writes
 * through the latter two. With the empty entry enabled, index 0 stands for null and each enum
 * value moves one position right.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

/**
 * labels must line up with values: with the empty entry, labels has one extra leading element and
 * labels[i + 1] names values[i]; without it, labels[i] names values[i].
 */
public class EnumComboBoxPropertyDescriptor<T extends Enum> extends ComboBoxPropertyDescriptor
        implements IPropertyValueConverter
{
    private final String[] mLabels;

    private final T[] mValues;

    private final Class<T> mEnumClass;

    private boolean mWithEmptyValue;

    public EnumComboBoxPropertyDescriptor(Property prop, String displayName, Class<T> enumClass, T[] values,
            String[] labels)
    {
        // The empty first entry is the default, so callers of this constructor need the extra
        // leading label.
        this(prop, displayName, enumClass, values, labels, true);
    }

    public EnumComboBoxPropertyDescriptor(Property prop, String displayName, Class<T> enumClass, T[] values,
            String[] labels, boolean withEmptyValue)
    {
        super(prop, displayName, labels);
        mEnumClass = enumClass;
        mValues = values;
        mLabels = labels;
        mWithEmptyValue = withEmptyValue;

        setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                Class elementClass = element.getClass();

                // Non-enum elements and constants absent from mValues fall back to the default
                // LabelProvider text.
                if (mEnumClass.isAssignableFrom(elementClass))
                {
                    int sizei = mValues.length;
                    for (int i = 0; i < sizei; i++)
                    {
                        T value = mValues[i];
                        if (element.equals(value))
                        {
                            return mLabels[mWithEmptyValue ? i + 1 : i];
                        }
                    }
                }

                return super.getText(element);
            }
        });
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new ComboBoxCellEditor(parent, mLabels, SWT.READ_ONLY)
        {
            @Override
            protected Object doGetValue()
            {
                Object v = super.doGetValue();

                return editorToProperty(null, v);
            }

            @Override
            protected void doSetValue(Object value)
            {
                Object v = propertyToEditor(null, value);
                super.doSetValue(v);
            }
        };

        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }

        return editor;
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
    {
        if (value != null)
        {
            for (int i = 0; i < mValues.length; i++)
            {
                if (value.equals(mValues[i]))
                {
                    // Example: with values {A, B} and the empty entry, B is found at i = 1 and
                    // maps to index 2; without the empty entry it maps to 1.
                    return mWithEmptyValue ? i + 1 : i;
                }
            }
        }
        // Null and unknown values land on index 0, which is the empty entry when enabled and
        // otherwise the first enum value.
        return 0;
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
    {
        int idx = (Integer) value;

        if (mWithEmptyValue && idx == 0)
        {
            return null;
        }
        else
        {
            return mValues[mWithEmptyValue ? idx - 1 : idx];
        }
    }

}
