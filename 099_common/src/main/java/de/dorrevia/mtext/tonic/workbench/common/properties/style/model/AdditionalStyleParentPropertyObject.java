/*
 * Lets the user pick a style's parent from a read-only combo box listing the supplied named
 * styles, optionally preceded by an empty entry that stands for no parent. The combo's items come
 * from getValues, and its index is mapped to and from a Style by propertyToEditor and
 * editorToProperty, which must agree on the one-slot offset the empty entry adds. A committed
 * Style goes to the parent's changeParentStyle, while the displayed string is the parent name
 * passed in at construction.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Style;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Enables editing the parent style of a style.
 */
public class AdditionalStyleParentPropertyObject extends AdditionalPropertyObject<IStyleStyleObject, Style> {
    private List<Style> mNamedStyles = new ArrayList<Style>();
    private String mParentName = ""; //$NON-NLS-1$
    /**
     * When true, combo index 0 is the empty entry and every named style moves down one slot.
     */
    private boolean mCreateEmptyValue;

    public AdditionalStyleParentPropertyObject(final IStyleStyleObject parent, final String name, final Style value,
            final String parentName, final List<Style> namedStyles, boolean createEmptyValue) {
        super(parent, name, value);
        mParentName = parentName;
        mCreateEmptyValue = createEmptyValue;
        mNamedStyles = namedStyles;
    }

    @Override
    public CellEditor constructCellEditor(final Composite parent) {
        ComboBoxCellEditor editor = new ComboBoxCellEditor(parent, getValues(), SWT.READ_ONLY) {
            @Override
            protected void doSetValue(final Object value) {
                Object result = AdditionalStyleParentPropertyObject.this.propertyToEditor(value);
                super.doSetValue(result);
            }

            @Override
            protected Object doGetValue() {
                return editorToProperty(super.doGetValue());
            }
        };
        return editor;
    }

    private String[] getValues() {
        List<String> result = new ArrayList<String>();
        if (mCreateEmptyValue) {
            result.add(""); //$NON-NLS-1$
        }
        for (Style style : mNamedStyles) {
            String name = style.getName();
            // A style without a name shows as an empty item, keeping item positions aligned with
            // mNamedStyles.
            result.add(name != null ? name : ""); //$NON-NLS-1$
        }
        return result.toArray(new String[result.size()]);
    }

    private Style editorToProperty(final Object value) {
        int index = (Integer) value;
        if (mCreateEmptyValue) {
            index--;
        }
        // With the empty entry present, index 0 becomes -1 and yields null (no parent), while
        // index 2 maps to mNamedStyles.get(1); without it, index 0 is the first named style.
        return index == -1 ? null : mNamedStyles.get(index);
    }

    private Object propertyToEditor(final Object value) {
        // A style not in the list gives indexOf -1, which becomes 0, the empty entry, when that
        // entry exists, and stays -1, no selection, otherwise.
        return mNamedStyles.indexOf(value) + (mCreateEmptyValue ? 1 : 0);
    }

    @Override
    protected void applyValue(final Style value, final List<Integer> sourceObjectPath) {
        getParent().changeParentStyle(value);
    }

    public String getParentName() {
        return mParentName;
    }

    @Override
    public String getValueString() {
        return getParentName();
    }

    @Override
    public boolean canChangeValue(final Object newValue) {
        String parentName = getParentName();
        // A missing style value with a non-null parent name allows the change without consulting
        // the inherited check.
        if (getValue() == null && parentName != null) {
            return true;
        }
        return super.canChangeValue(newValue);
    }
}
