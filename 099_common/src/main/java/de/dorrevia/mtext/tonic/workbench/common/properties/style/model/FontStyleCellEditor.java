/*
 * Multi-select combo cell editor for font styles. A static list, filled once in the class
 * initializer, pairs each FontStyle constant with its translated label, and positions in that list
 * serve as combo item ids. doSetValue turns a FontStyleValue into the positions of the styles it
 * has. doGetValue turns the selected positions back into a new FontStyleValue. Subscript and
 * superscript ids are registered together as one group.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.IconComboboxCellEditorItem;
import de.dorrevia.mtext.tonic.workbench.common.properties.SelectableComboboxCellEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class FontStyleCellEditor extends SelectableComboboxCellEditor
{
	/**
	 * Shared by all editors and by the getValueString of the font style objects; it follows
	 * FontStyle declaration order, so an index equals the constant's ordinal.
	 */
	private static final List<TranslatedFontStyleValue> mTranslatedValues = new ArrayList<>();
	
	static
	{
		createValues();
	}
	
	public FontStyleCellEditor(Composite parent)
	{
		super(parent, createComboItems());
		// The group is built from ordinals, which match item ids because ids are list indices in
		// declaration order.
		addGroup(createIdGroup());
	}

	public static Iterable<TranslatedFontStyleValue> getTranslatedValues()
	{
		return mTranslatedValues ;
	}
	
	@Override
	protected void doSetValue(Object value)
	{
		Object result = propertyToEditor(value);
		super.doSetValue(result);
	}
	
	@Override
	protected Object doGetValue()
	{
		return editorToProperty(super.doGetValue());
	}
	
	protected static List<IconComboboxCellEditorItem<Integer>> createComboItems()
	{
		List<IconComboboxCellEditorItem<Integer>> items = new ArrayList<>();
		for (int i = 0; i < mTranslatedValues.size(); i++)
		{
			String translation = mTranslatedValues.get(i).getTranslation();
			// No icon is given; the item id is the list index i.
			items.add(new IconComboboxCellEditorItem<Integer>(translation, null, i));
		}
		return items;
	}
	
	protected FontStyleValue editorToProperty(Object value)
	{
		@SuppressWarnings("unchecked")
		List<Integer> indices = (ArrayList<Integer>) value;
		List<FontStyle> fonts = new ArrayList<>();
		for (Integer index : indices)
		{
			fonts.add(mTranslatedValues.get(index).getValue());
		}
		return new FontStyleValue(fonts.toArray(new FontStyle[fonts.size()]));
	}
	
	protected Object propertyToEditor(Object value)
	{
		List<Integer> fontStyleIndices = new ArrayList<>();
		FontStyleValue fontStyleValue = (FontStyleValue) value;
		if (fontStyleValue != null)
		{
			for (TranslatedFontStyleValue translatedFontStyleValue : mTranslatedValues)
			{
				// Each listed style is tested against the value's style; matching positions are
				// collected in list order.
				if (translatedFontStyleValue.getValue().hasStyle(fontStyleValue.getStyle()))
				{
					// indexOf returns the current loop position because every list entry is a
					// distinct object.
					fontStyleIndices.add(mTranslatedValues.indexOf(translatedFontStyleValue));
				}
			}
			return fontStyleIndices;
		}
		
		// A null value gives an empty selection.
		return fontStyleIndices;
	}
	
	private static void createValues()
	{
		FontStyle[] values = FontStyle.values();
		for (int i = 0; i < values.length; i++)
		{
			FontStyle value = values[i];
			// The key is the prefix plus the constant's toString; for example SUBSCRIPT looks up
			// "EnumStyleValue.FONTSTYLE.SUBSCRIPT".
			String translation = Messages.getString("EnumStyleValue.FONTSTYLE." + value);
			mTranslatedValues.add(new TranslatedFontStyleValue(value, translation));
		}
	}
	
	private List<Integer> createIdGroup()
	{
		List<Integer> group = new ArrayList<>();
		group.add(FontStyle.SUBSCRIPT.ordinal());
		group.add(FontStyle.SUPERSCRIPT.ordinal());
		return group;
	}
	
	/**
	 * Pairs a style with its translated label; the private constructor means only this editor
	 * creates them.
	 */
	public static class TranslatedFontStyleValue
	{
		private String mTranslation;
		
		private FontStyle mValue;
		
		private TranslatedFontStyleValue(FontStyle value, String translation)
		{
			mValue = value;
			mTranslation = translation;
		}
		
		public String getTranslation()
		{
			return mTranslation;
		}
		
		public FontStyle getValue()
		{
			return mValue;
		}
	}
}
