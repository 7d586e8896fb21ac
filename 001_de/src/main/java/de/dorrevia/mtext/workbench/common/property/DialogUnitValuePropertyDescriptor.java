/*
 * A property descriptor for dialog-unit values. It builds a DialogUnitValueCellEditorValidator
 * from the bounds and the fallback unit. Unless the descriptor is read-only, it hands out a
 * DialogUnitValueCellEditor with the same unit and validator. The plain LabelProvider displays the
 * value's toString text.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DialogUnitValue.DialogUnit;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

public class DialogUnitValuePropertyDescriptor extends ReadOnlyPropertyDescriptor
{
    private final DialogUnit mLegacyUnit;

    public DialogUnitValuePropertyDescriptor(Object id, String displayName, DialogUnit legacyUnit, DialogUnitValue min, DialogUnitValue max)
    {
        // Without the allowNull argument, empty input is rejected.
        this(id,
            displayName,
            legacyUnit,
            min,
            max,
            false);
    }

    public DialogUnitValuePropertyDescriptor(Object id, String displayName, DialogUnit legacyUnit, DialogUnitValue min, DialogUnitValue max, boolean allowNull)
    {
        super(id, displayName);
        this.mLegacyUnit = legacyUnit;
        setValidator(createValidator(legacyUnit, min, max, allowNull));
        setLabelProvider(new LabelProvider());
    }

    ICellEditorValidator createValidator(DialogUnit legacyUnit, DialogUnitValue min, DialogUnitValue max, boolean allowNull)
    {
        return new DialogUnitValueCellEditorValidator(legacyUnit, min, max, allowNull);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // In read-only mode the superclass decides which editor, if any, is shown.
        if (isReadOnly())
        {
            return super.createPropertyEditor(parent);
        }
        // The editor gets the same legacy unit as the validator, so typed text is parsed the same
        // way in both places.
        CellEditor editor = new DialogUnitValueCellEditor(parent, this.mLegacyUnit);
        if (getValidator() != null)
            editor.setValidator(getValidator());
        return editor;
    }

}
