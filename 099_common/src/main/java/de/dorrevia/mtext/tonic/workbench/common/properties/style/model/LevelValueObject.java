/*
 * Handles edits to one numbering level by rebuilding the whole Level. Each of the ten fields takes
 * the incoming value when the child name matches and otherwise keeps its current value. The new
 * level then goes to applyValue with the source path. Since only one name can match per call, each
 * edit replaces one field. getChildDefaultValue reads defaults from the default level for the six
 * layout names only.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

import java.util.List;

/**
 * Value object for a numbering level.
 * 
 * 
 */
public class LevelValueObject extends ParentedPropertyValueObject<Level> {

	public LevelValueObject(PropertyValueObjectParent parent, Level value, String name) {
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		Level objectValue = getValue();

		// "Number" arrives as Integer and is unboxed, so a null value under this name throws
		// NullPointerException.
		int number = name.equals("Number") ? ((Integer) value).intValue() : objectValue.getNumber();
		LevelDefinition definition = name.equals("Definition") ? (LevelDefinition) value : objectValue.getDefinition();
		SeparatorType separator = name.equals("Separator") ? (SeparatorType) value : objectValue.getSeparator();
		Tab tab = name.equals("Tab") ? (Tab) value : objectValue.getTab();
		UnitValue firstLineIndent = name.equals("FirstLineIndent") ? (UnitValue) value : objectValue
				.getFirstLineIndent();
		UnitValue indent = name.equals("Indent") ? (UnitValue) value : objectValue.getIndent();

		FontFamily fontFamily = name.equals("FontFamily") ? (FontFamily) value : objectValue.getFontFamily();
		FontSize fontSize = name.equals("FontSize") ? (FontSize) value : objectValue.getFontSize();
		FontStyleValue fontStyle = name.equals("FontStyle") ? (FontStyleValue) value : objectValue.getFontStyle();
		// The child name "Color" maps to the level's text color.
		Color color = name.equals("Color") ? (Color) value : objectValue.getTextColor();

		// The argument order follows the Level constructor: number, definition, separator, tab,
		// first line indent, indent, then font family, size, style and color.
		Level level = new Level(number, definition, separator, tab, firstLineIndent, indent, fontFamily, fontSize,
				fontStyle, color);
		applyValue(level, sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {
		Level defaultLevel = getDefaultValue();

		if (name.equals("Number")) {
			return defaultLevel.getNumber();
		} else if (name.equals("Definition")) {
			return defaultLevel.getDefinition();
		} else if (name.equals("Separator")) {
			return defaultLevel.getSeparator();
		} else if (name.equals("Tab")) {
			return defaultLevel.getTab();
		} else if (name.equals("FirstLineIndent")) {
			return defaultLevel.getFirstLineIndent();
		} else if (name.equals("Indent")) {
			return defaultLevel.getIndent();
		}
		// FontFamily, FontSize, FontStyle and Color have no branch above, so like any unknown name
		// they get null.
		return null;
	}
}
