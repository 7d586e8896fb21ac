/*
 * Font family child value edited in a combo box whose first entry is an empty string meaning no
 * family. The available editor fonts, collected from the global formatter configuration, follow
 * that entry. Index 0 and the empty selection map to null, and null or an unknown family maps back
 * to 0.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;

import java.util.ArrayList;
import java.util.Objects;

public class FontFamilyValueObject extends EnumerablePropertyValueObject<FontFamily>
{
	private final String[] mFonts;

	public FontFamilyValueObject(PropertyValueObjectParent parent, FontFamily value, String name)
	{
		super(parent, value, name);
		
		ArrayList<String> availableFonts = new ArrayList<String>();
		UI.getInstance().getFormatterConfiguration(null).getGlobal().getAvailableEditorFonts(availableFonts);
		// Inserting the empty entry at position 0 moves each font up by one, so the first reported
		// font sits at index 1.
		availableFonts.add(0, "");
		mFonts = availableFonts.toArray(new String[availableFonts.size()]);
	}

	@Override
	protected FontFamily editorToProperty(Object value)
	{
		int index = (Integer) value ;
		// The check below 1 covers both -1 and the empty entry at 0.
		return ( index < 1 ? null : new FontFamily(mFonts[index]) ) ;
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		if ( value==null )
		{
			return 0 ;
		}
		
		String family = ((FontFamily) value).getFamily();
		for (int i = 0; i < mFonts.length; i++)
		{
			if (mFonts[i].equals(family))
			{
				return i;
			}
		}
		
		return 0 ;
	}

	@Override
	protected FontFamily[] getValues()
	{
		return null;
	}

	@Override
	protected String[] getTranslatedValues()
	{
		return mFonts;
	}

	@Override
	public String getValueString()
	{
		FontFamily value = getValue();
		return ( value==null ? "" : value.getFamily() );
	}
	
	@Override
	public void changeValue(FontFamily newValue)
	{
		if (!Objects.equals(newValue, getValue()))
		{
			super.changeValue(newValue);
		}
	}
}
