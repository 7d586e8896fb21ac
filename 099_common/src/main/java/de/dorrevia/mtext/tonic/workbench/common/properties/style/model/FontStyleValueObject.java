/*
 * Font style child value edited directly with a FontStyleCellEditor and shown as the
 * comma-separated translated names of the styles it has, in the editor's list order. Unlike
 * FontStylePropertyObject it has no branch for constant values. Restoring the default applies a
 * FontStyleValueConstantValue built from an empty string.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class FontStyleValueObject extends PropertyValueObject<FontStyleValue>
{
	public FontStyleValueObject(PropertyValueObjectParent parent, FontStyleValue value, String name)
	{
		super(parent, value, name);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		return new FontStyleCellEditor(parent);
	}

	@Override
	public String getValueString()
	{
		String result = "";
	
		FontStyleValue fontStyleValue = getValue();
		if (fontStyleValue != null)
		{

			for (FontStyleCellEditor.TranslatedFontStyleValue translatedFontStyleValue : FontStyleCellEditor.getTranslatedValues())
			{
				FontStyle value = translatedFontStyleValue.getValue();
				if (fontStyleValue.hasStyle(value))
				{
					String translatedvalue = translatedFontStyleValue.getTranslation();
					// The first match is appended alone, and each later one with a leading comma
					// and space.
					result += (result.isEmpty() ? translatedvalue : ", " + translatedvalue);
				}
			}
			return result;
		}
		
		return result;
	}

	@Override
	public void restoreDefaultConstantValue()
	{
		changeValue( new FontStyleValueConstantValue("") );
	}
}
