/*
 * Exposes a style's array of inline field types as an editable property in the element-selection
 * category. The cell editor comes from CellEditorFactories for InlineFieldType[], and each
 * committed array is handed to the parent style object's changeFieldTypeProperty. getValueString
 * renders the array as a comma-separated list of localized names.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class AdditionalFieldTypePropertyObject extends
        AdditionalCategorizedPropertyObject<IStyleStyleObject, InlineFieldType[]> {
    public AdditionalFieldTypePropertyObject(final IStyleStyleObject parent, final String name,
            final InlineFieldType[] value) {
        super(parent, name, value);
    }

    @Override
    protected CellEditor constructCellEditor(final Composite parent) {
        CellEditor cellEditor = CellEditorFactories.createCellEditor(InlineFieldType[].class, parent, Integer.valueOf(1));
        return cellEditor;
    }

    @Override
    protected void applyValue(final InlineFieldType[] value, final List<Integer> sourceObjectPath) {
        // The source object path is not used; only the new array reaches the parent.
        getParent().changeFieldTypeProperty(value);
    }

    @Override
    public AdditionalCategory getCategory() {
        return AdditionalCategory.ELEMENT_SELECTION;
    }

    @Override
    public String getValueString() {
        if (getValue() == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder();
        for (final InlineFieldType fieldType : getValue()) {
            // The separator is written only before the second and later entries, so no leading or
            // trailing comma appears.
            if (result.length() > 0) {
                result.append(',');
            }
            // The message key is the enum name lowercased and prefixed with "InlineFieldType.", so
            // a constant named ABC looks up "InlineFieldType.abc".
            result.append(Messages.getString("InlineFieldType." + fieldType.name().toLowerCase()));
        }
        return result.toString();
    }
}
