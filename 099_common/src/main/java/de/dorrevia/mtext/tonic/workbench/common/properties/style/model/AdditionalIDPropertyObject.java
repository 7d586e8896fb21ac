/*
 * Exposes a style's ID string as a plain text property in the element-selection category. Its
 * editor comes from CellEditorFactories for String, and each new value is handed to the parent's
 * changeIdProperty.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class AdditionalIDPropertyObject extends AdditionalCategorizedPropertyObject<IStyleStyleObject, String> {
    public AdditionalIDPropertyObject(final IStyleStyleObject parent, final String name, final String value) {
        super(parent, name, value);
    }

    @Override
    public CellEditor constructCellEditor(final Composite parent) {
        return CellEditorFactories.createCellEditor(String.class, parent, null);
    }

    @Override
    protected void applyValue(final String value, final List<Integer> sourceObjectPath) {
        getParent().changeIdProperty(value);
    }

    @Override
    public AdditionalCategory getCategory() {
        return AdditionalCategory.ELEMENT_SELECTION;
    }

    @Override
    public String getValueString() {
        // The raw value is shown unchanged, so a null ID gives a null string rather than an empty
        // one.
        return getValue();
    }
}
