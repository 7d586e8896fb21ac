/*
 * Models a colour property whose cell editor offers the colours of the predefined picker named
 * "BASIC" when one is available.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ColorPropertyObject extends PropertyObject<Color>
{
	/**
	 * Name of the picker whose colours are offered in the editor. It is compared case-sensitively
	 * with each picker's name.
	 */
	private final static String COLOR_PICKER_BASIC = "BASIC";
	private PredefinedColors mPredefinedColors;

	public ColorPropertyObject(IStyleObject parent, Property property, 
			Color propertyValue, PredefinedColors predefinedColors)
	{
		super(parent, property, propertyValue);
		mPredefinedColors = predefinedColors;
	}

	public CellEditor constructCellEditor(Composite parent)
	{
		if (mPredefinedColors != null)
		{
			// The first picker with that name wins. Its colours are converted by StyleHelper and
			// passed to the factory.
			for (ColorPicker c : mPredefinedColors)
			{
				if (COLOR_PICKER_BASIC.equals(c.getName()))
				{
					return CellEditorFactories.createCellEditor(Color.class, parent, 
							StyleHelper.createColorPickerColors(c.getColors()));
				}
			}
		}
		
		// Reached when no predefined colours were given or no picker is named "BASIC"; the editor
		// then gets null.
		return CellEditorFactories.createCellEditor(Color.class, parent, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreDefaultConstantValue()
	{
		changeValue(new ColorConstantValue(""));
	}
}
