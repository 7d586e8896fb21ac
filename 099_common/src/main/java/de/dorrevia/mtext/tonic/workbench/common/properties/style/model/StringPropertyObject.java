/*
 * Style property whose value is a plain String; beyond the fields PropertyObject holds, it only
 * supplies a cell editor, which it asks CellEditorFactories to build for the String type.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class StringPropertyObject extends PropertyObject<String>
{
    public StringPropertyObject(IStyleObject parent, Property property, String propertyValue)
    {
        super(parent, property, propertyValue);
    }

    @Override
    public CellEditor constructCellEditor(Composite parent)
    {
        return CellEditorFactories.createCellEditor(String.class, parent, null);
    }
}
