/*
 * Font size child value that uses the same factory cell editor as FontSizePropertyObject and
 * reuses its static getValueString, so a size reads the same as a property or as part of a
 * composite value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class FontSizeValueObject extends PropertyValueObject<FontSize>
{
	public FontSizeValueObject(PropertyValueObjectParent parent, FontSize value, String name)
	{
		super(parent, value, name);
	}
	
	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(FontSize.class, parent, null);
	}
	
	@Override
	public String getValueString()
	{
		FontSize fontSize = getValue();
		// A null size shows as an empty string through the shared helper.
		return FontSizePropertyObject.getValueString(fontSize);
	}
}
