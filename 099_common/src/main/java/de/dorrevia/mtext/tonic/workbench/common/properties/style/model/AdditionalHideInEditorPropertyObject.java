/*
 * Presents a style's hide-in-editor flag as a read-only true/false combo box and writes each edit
 * back through the parent's changeHideInEditorProperty. The anonymous ComboBoxCellEditor
 * translates between Boolean values and item indices, and the default value is false.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class AdditionalHideInEditorPropertyObject extends AdditionalPropertyObject<IStyleStyleObject, Boolean> {
    public AdditionalHideInEditorPropertyObject(final IStyleStyleObject parent, final String name, final Boolean value) {
        super(parent, name, value);
    }

    @Override
    protected CellEditor constructCellEditor(final Composite parent) {
        return new ComboBoxCellEditor(parent, new String[] { "true", "false" }, SWT.READ_ONLY) { //$NON-NLS-1$//$NON-NLS-2$
            @Override
            protected void doSetValue(final Object value) {
                // Index 0 is the "true" item and 1 is "false"; anything that is not a Boolean,
                // null included, maps to -1, meaning no selection.
                int result = -1;
                if (value instanceof Boolean) {
                    result = ((Boolean) value).booleanValue() ? 0 : 1;
                }
                super.doSetValue(result);
            }

            @Override
            protected Object doGetValue() {
                final Integer integerValue = (Integer) super.doGetValue();
                // Only index 0 reads back as true, so any other index, including -1, yields false.
                return (integerValue.intValue() == 0);
            }
        };
    }

    @Override
    protected void applyValue(final Boolean value, final List<Integer> sourceObjectPath) {
        getParent().changeHideInEditorProperty(value);
    }

    @Override
    public Boolean getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public String getValueString() {
        final Boolean value = getValue();
        return value == null ? "" : value.toString(); //$NON-NLS-1$
    }
}
