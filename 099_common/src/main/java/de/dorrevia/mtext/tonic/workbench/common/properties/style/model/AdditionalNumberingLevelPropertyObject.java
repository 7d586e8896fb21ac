/*
 * Exposes a style's numbering level as an integer property in the element-selection category,
 * forwarding each committed value to the parent's changeNumberingLevelProperty.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.workbench.common.property.IntegerCellEditorValidator;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class AdditionalNumberingLevelPropertyObject extends
        AdditionalCategorizedPropertyObject<IStyleStyleObject, Integer> {
    public AdditionalNumberingLevelPropertyObject(final IStyleStyleObject parent, final String name, final Integer value) {
        super(parent, name, value);
    }

    @Override
    protected CellEditor constructCellEditor(final Composite parent) {
        CellEditor cellEditor = CellEditorFactories.createCellEditor(Integer.class, parent, Integer.valueOf(1));
        // The validator bounds accepted integers to the range 1 through Integer.MAX_VALUE, so a
        // level of 0 or below is not accepted by the editor.
        cellEditor.setValidator(new IntegerCellEditorValidator(1, Integer.MAX_VALUE, false));
        return cellEditor;
    }

    @Override
    protected void applyValue(final Integer value, final List<Integer> sourceObjectPath) {
        getParent().changeNumberingLevelProperty(value);
    }

    @Override
    public AdditionalCategory getCategory() {
        return AdditionalCategory.ELEMENT_SELECTION;
    }

    @Override
    public String getValueString() {
        // A null level displays as an empty string rather than "null".
        return getValue() == null ? "" : getValue().toString();
    }
}
