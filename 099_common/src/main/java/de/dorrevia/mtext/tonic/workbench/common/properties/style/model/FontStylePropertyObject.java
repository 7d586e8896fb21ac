/*
 * Edits a font style property through the factory cell editor and shows it as a comma-separated
 * list of translated style names. Constant values are shown by their toString. For other values,
 * the shared list from FontStyleCellEditor is walked in its order, and each style the value has is
 * appended.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class FontStylePropertyObject extends PropertyObject<FontStyleValue>
{
	public FontStylePropertyObject(IStyleObject parent, Property property, FontStyleValue propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(FontStyleValue.class, parent, null);
	}

	@Override
	public String getValueString()
	{
		String result = "";
	
		FontStyleValue fontStyleValue = getValue();
		if (fontStyleValue != null)
		{
			
			if (fontStyleValue instanceof Constants.SupportsConstants)
			{
				return fontStyleValue.toString();
			}
			
			for (FontStyleCellEditor.TranslatedFontStyleValue translatedFontStyleValue : FontStyleCellEditor.getTranslatedValues())
			{
				FontStyle value = translatedFontStyleValue.getValue();
				if (fontStyleValue.hasStyle(value))
				{
					String translatedvalue = translatedFontStyleValue.getTranslation();
					// A separator goes only between names, so two matches give "A, B" and never a
					// leading comma.
					result += (result.isEmpty() ? translatedvalue : ", " + translatedvalue);
				}
			}
			return result;
		}
		
		// A null value shows as an empty string.
		return result;
	}

	@Override
	public void restoreDefaultConstantValue()
	{
		// The default constant is stored as a FontStyleValueConstantValue built from an empty
		// string.
		changeValue( new FontStyleValueConstantValue("") );
	}
}
