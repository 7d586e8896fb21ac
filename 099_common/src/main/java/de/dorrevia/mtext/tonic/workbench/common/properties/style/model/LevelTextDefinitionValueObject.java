/*
 * Rebuilds a numbering text definition from its four parts whenever one child changes. The part
 * whose name matches takes the new value, and the others are copied from the current definition.
 * The result goes to applyValue with the source path. getChildDefaultValue maps the same four
 * names to the parts of the default definition.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;

import java.util.List;

/**
 * Value object for the level text definition.
 * 
 * 
 */
public class LevelTextDefinitionValueObject extends ParentedPropertyValueObject<TextDefinition> {

	public LevelTextDefinitionValueObject(PropertyValueObjectParent parent, TextDefinition value, String name) {
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		TextDefinition objectValue = getValue();

		NumberingPattern pattern = name.equals("Pattern") ? (NumberingPattern) value : objectValue.getPattern();
		NumberingFormat format = name.equals("NumberingFormat") ? (NumberingFormat) value : objectValue.getFormat();
		// Start and restart values arrive as Integer and are unboxed, so a null value for these
		// two names throws NullPointerException.
		int startValue = name.equals("StartValue") ? ((Integer) value).intValue() : objectValue.getStartValue();
		int restartValue = name.equals("RestartValue") ? ((Integer) value).intValue() : objectValue.getRestartValue();

		// Example: changing "StartValue" to 5 on a definition with restart value 1 keeps the
		// pattern and format and builds start 5, restart 1.
		TextDefinition newTextDefinition = new TextDefinition(pattern, format, startValue, restartValue);

		applyValue(newTextDefinition, sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {
		TextDefinition defaultTextDefinition = getDefaultValue();

		if (name.equals("Pattern")) {
			return defaultTextDefinition.getPattern();
		} else if (name.equals("NumberingFormat")) {
			return defaultTextDefinition.getFormat();
		} else if (name.equals("StartValue")) {
			return defaultTextDefinition.getStartValue();
		} else if (name.equals("RestartValue")) {
			return defaultTextDefinition.getRestartValue();
		}
		// Unrecognized names get null.
		return null;
	}

}
