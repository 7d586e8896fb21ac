/*
 * Does the same colour editing as ColorPropertyObject, but for a colour that is a named child
 * value inside another property rather than a property itself.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ColorValueObject extends PropertyValueObject<Color>
{
	private final static String COLOR_PICKER_BASIC = "BASIC";
	/**
	 * May be null, in which case the editor is built without predefined colours.
	 */
	private PredefinedColors mPredefinedColors;

	public ColorValueObject(PropertyValueObjectParent parent, Color value,
			String name, PredefinedColors predefinedColors)
	{
		super(parent, value, name);
		mPredefinedColors = predefinedColors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		if (mPredefinedColors != null)
		{
			for (ColorPicker c : mPredefinedColors)
			{
				// Only a picker named exactly "BASIC" supplies colours, and the search stops at
				// the first match.
				if (COLOR_PICKER_BASIC.equals(c.getName()))
				{
					return CellEditorFactories.createCellEditor(Color.class, parent, 
							StyleHelper.createColorPickerColors(c.getColors()));
				}
			}
		}
		
		return CellEditorFactories.createCellEditor(Color.class, parent, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreDefaultConstantValue()
	{
		// Resets the value to a new ColorConstantValue built from an empty string, through
		// changeValue.
		changeValue(new ColorConstantValue(""));
	}
}
