/*
 * Style property holding a UnitValue. Its cell editor allows relative values only when the
 * property's converter is a DualUnitValueConverter, and it receives the property's default value.
 * The displayed text is the value's string form passed through UnitValueActionAdapter.localize.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactorySettings;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class UnitValuePropertyObject extends PropertyObject<UnitValue>
{
	public UnitValuePropertyObject(IStyleObject parent, Property property, UnitValue propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		// The converter type alone decides this flag; no other property setting is consulted.
		boolean allowRelative = getProperty().getConverter() instanceof DualUnitValueConverter;
		CellEditorFactorySettings settings = new CellEditorFactorySettings(null, false, allowRelative);

		return CellEditorFactories.createCellEditor(UnitValue.class, parent, settings, getDefaultValue());
	}

	@Override
	public String getValueString()
	{
		// String.valueOf turns a null value into the text "null" before localizing, rather than
		// throwing.
		return UnitValueActionAdapter.localize(String.valueOf(getValue()));
	}
}
