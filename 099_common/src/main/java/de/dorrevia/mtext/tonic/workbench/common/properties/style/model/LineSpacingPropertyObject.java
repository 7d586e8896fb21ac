/*
 * Edits a line spacing property by rebuilding the LineSpacing from its type and value. The child
 * named "Type" or "Value" supplies the new part, and the other part is copied from the current
 * spacing. The result goes to applyValue. Defaults for the two children come from the property's
 * default spacing.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

/**
 * Property object for properties with a {@link LineSpacing} value.
 * 
 * 
 */
public class LineSpacingPropertyObject extends ParentedPropertyObject<LineSpacing> {

	public LineSpacingPropertyObject(IStyleObject parent, Property property, LineSpacing propertyValue) {
		super(parent, property, propertyValue);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		LineSpacing objectValue = getValue();

		LineSpacingType type = name.equals("Type") ? (LineSpacingType) value : objectValue.getType();
		UnitValue lineSpacingValue = name.equals("Value") ? (UnitValue) value : objectValue.getValue();

		// Example: changing "Value" keeps the current type and pairs it with the new UnitValue.
		LineSpacing newLineSpacing = new LineSpacing(type, lineSpacingValue);

		applyValue(newLineSpacing, sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {
		LineSpacing defaultLineSpacing = getDefaultValue();
		if (name.equals("Type")) {
			return defaultLineSpacing.getType();
		} else if (name.equals("Value")) {
			return defaultLineSpacing.getValue();
		}
		// Names other than "Type" and "Value" have no default.
		return null;
	}

}
