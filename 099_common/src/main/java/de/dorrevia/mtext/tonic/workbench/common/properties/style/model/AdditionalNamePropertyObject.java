/*
 * Makes a style's name editable as text when the instance is created editable, and routes each new
 * name to the parent's changeStyleName.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class AdditionalNamePropertyObject extends AdditionalPropertyObject<IStyleStyleObject, String> {
    /**
     * Fixed at construction; it decides whether constructCellEditor supplies an editor at all.
     */
    private boolean mEditable;

    public AdditionalNamePropertyObject(final IStyleStyleObject parent, final String name, final String value,
            final boolean editable) {
        super(parent, name, value);
        mEditable = editable;
    }

    @Override
    public CellEditor constructCellEditor(final Composite parent) {
        if (mEditable) {
            return CellEditorFactories.createCellEditor(String.class, parent, ""); //$NON-NLS-1$
        }
        // No cell editor is supplied when the name is not editable.
        return null;
    }

    @Override
    protected void applyValue(final String value, final List<Integer> sourceObjectPath) {
        getParent().changeStyleName(value);
    }

    @Override
    public String getValueString() {
        return getValue();
    }
}
