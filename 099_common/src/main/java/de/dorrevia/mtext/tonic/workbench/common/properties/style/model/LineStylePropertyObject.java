/*
 * Edits a line style property made of width, line type and color. It rebuilds the style from the
 * current one with one part replaced and passes it to applyValue. It supplies its own fixed
 * default, a zero-width line of type NONE in the default color. That default stands in for a
 * missing current value and backs the child defaults.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

/**
 * Property object for properties with a {@link LineStyle} value.
 * 
 * 
 */
public class LineStylePropertyObject extends ParentedPropertyObject<LineStyle> {

	public LineStylePropertyObject(IStyleObject parent, Property property, LineStyle propertyValue) {
		super(parent, property, propertyValue);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		LineStyle currentValue = getValue();

		// special case --> currentValue can be null, in that case we use a default instance.
		if (currentValue == null) {
			currentValue = getDefaultValue();
		}

		// With the literal on the left of equals, a null name matches nothing and every part is
		// kept.
		UnitValue width = "Width".equals(name) ? (UnitValue) value : currentValue.getWidth();
		Color color = "Color".equals(name) ? (Color) value : currentValue.getColor();
		LineType type = "LineType".equals(name) ? (LineType) value : currentValue.getStyle();

		LineStyle newLineStyle = new LineStyle(width, type, color);

		applyValue(newLineStyle, sourceObjectPath);
	}

	@Override
	public LineStyle getDefaultValue() {
		// Builds a new instance on each call.
		return new LineStyle(UnitValue.NULL_MM, LineType.NONE, Color.getDefaultInstance());
	}

	@Override
	public Object getChildDefaultValue(String name) {
		// Switching on a null name throws NullPointerException, unlike the equals checks in
		// changeValue.
		switch (name) {
		case "Width":
			return UnitValue.NULL_MM;
		case "LineType":
			return LineType.NONE;
		case "Color":
			return Color.getDefaultInstance();
		}
		// The three cases repeat the parts of getDefaultValue directly, so the two must be changed
		// together.
		return null;
	}

}
