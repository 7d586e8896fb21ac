/*
 * Exposes a style's element index, held as a string, as a property in the element-selection
 * category. Editing uses ElementIndexTextCellEditor, and each new value is passed to the parent's
 * changeIndexProperty. The display string is the stored value itself, null included.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.ElementIndexTextCellEditor;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class AdditionalIndexPropertyObject extends AdditionalCategorizedPropertyObject<IStyleStyleObject, String> {
    public AdditionalIndexPropertyObject(final IStyleStyleObject parent, final String name, final String value) {
        super(parent, name, value);
    }

    @Override
    public CellEditor constructCellEditor(final Composite parent) {
        return new ElementIndexTextCellEditor(parent);
    }

    @Override
    protected void applyValue(final String value, final List<Integer> sourceObjectPath) {
        getParent().changeIndexProperty(value);
    }

    @Override
    public AdditionalCategory getCategory() {
        return AdditionalCategory.ELEMENT_SELECTION;
    }

    @Override
    public String getValueString() {
        return getValue();
    }
}
