/*
 * Presents a style's base font size through the factory-built BaseFontSize cell editor and formats
 * it for display. Constant values show their own text, other sizes are converted to points and
 * localized, and the default value is BaseFontSize.DEFAULT_BASE_FONT_SIZE.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstantValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class BaseFontSizePropertyObject extends PropertyObject<BaseFontSize> {
    public BaseFontSizePropertyObject(final IStyleObject parent, final Property property, final BaseFontSize propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    public CellEditor constructCellEditor(final Composite parent) {
        return CellEditorFactories.createCellEditor(BaseFontSize.class, parent, null);
    }

    @Override
    public String getValueString() {
        BaseFontSize baseFontSize = getValue();
        // instanceof is false for null, so a null size falls through to the empty-string branch
        // below.
        if (baseFontSize instanceof Constants.SupportsConstants) {
            return baseFontSize.toString();
        }
        // Other sizes are read in points, the unit's text is appended to the number, and the
        // result is localized; a 12 point size is formatted from "12.0" followed by the PT unit
        // text.
        return baseFontSize == null ? "" //$NON-NLS-1$
                : UnitValueActionAdapter.localize(Double.toString(baseFontSize.getValue(UnitValue.Unit.PT, 1)) + UnitValue.Unit.PT.toString());
    }

    @Override
    public BaseFontSize getDefaultValue() {
        return BaseFontSize.DEFAULT_BASE_FONT_SIZE;
    }

    @Override
    public void restoreDefaultConstantValue() {
        // The constant value is applied through changeValue like any other edit rather than by
        // setting the field directly.
        changeValue(new BaseFontSizeConstantValue("")); //$NON-NLS-1$
    }
}
