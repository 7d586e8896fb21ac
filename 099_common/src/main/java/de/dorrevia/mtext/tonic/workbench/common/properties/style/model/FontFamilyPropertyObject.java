/*
 * Edits a font family property with a combo box that lists font names rather than enum constants.
 * init builds mFonts from the editor fonts reported by the global formatter configuration. When
 * the default family is not among those fonts, it is placed first. Combo indices are positions in
 * that list, and getValueString shows the raw family name.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FontFamilyPropertyObject extends EnumerablePropertyObject<FontFamily>
{
	private List<String> mFonts;
	
	public FontFamilyPropertyObject(IStyleObject parent, Property property, FontFamily propertyValue)
	{
		super(parent, property, propertyValue);
	}
	
	@Override
	protected void init()
	{
		super.init();
		// mFonts has no field initializer because one would run after the super constructor's call
		// to init and replace this list.
		mFonts = new ArrayList<String>();
		List<String> availableEditorFonts = Arrays.asList(UI.getInstance().getFormatterConfiguration(null).getGlobal().getAvailableEditorFonts());
		FontFamily defaultValue = getDefaultValue();
		if ( !availableEditorFonts.contains(defaultValue.getFamily()) )
		{
			mFonts.add(defaultValue.getFamily());
		}
		mFonts.addAll(availableEditorFonts);
	}
	
	@Override
	protected FontFamily editorToProperty(Object value)
	{
		int index = (Integer) value;
		return (index == -1 ? null : new FontFamily(mFonts.get(index)));
	}
	
	@Override
	protected Object propertyToEditor(Object value)
	{
		String family = ((FontFamily) value).getFamily();
		for (int i = 0; i < mFonts.size(); i++)
		{
			if (mFonts.get(i).equals(family))
			{
				return i;
			}
		}
		// A family not in the list gives -1, the empty selection.
		return -1;
	}
	
	@Override
	protected FontFamily[] getValues()
	{
		// Combo labels come from the overridden getTranslatedValues instead of a constant array.
		return null;
	}
	
	@Override
	protected String[] getTranslatedValues()
	{
		return mFonts.toArray(new String[0]);
	}
	
	@Override
	public String getValueString()
	{
		FontFamily value = getValue();
		return value == null ? "" : value.getFamily();
	}
	
	@Override
	public void changeValue(FontFamily newValue)
	{
		// Reselecting the family that is already set does not reach super.changeValue.
		if (!Objects.equals(newValue, getValue()))
		{
			super.changeValue(newValue);
		}
	}
}
