/*
 * Edits a nested line style value. The child named "Width", "LineType" or "Color" supplies the new
 * part, and the others come from the current style. The rebuilt LineStyle goes to applyValue.
 * Child defaults are read from the default style.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

/**
 * Value object for the line style value.
 * 
 * 
 */
public class LineStyleValueObject extends ParentedPropertyValueObject<LineStyle> {

	public LineStyleValueObject(PropertyValueObjectParent parent, LineStyle value, String name) {
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		// Unlike LineStylePropertyObject, no default is substituted here, so getValue must return
		// a style before its parts are read.
		LineStyle objectValue = getValue();

		UnitValue width = name.equals("Width") ? (UnitValue) value : objectValue.getWidth();
		LineType style = name.equals("LineType") ? (LineType) value : objectValue.getStyle();
		Color color = name.equals("Color") ? (Color) value : objectValue.getColor();

		LineStyle newLineStyle = new LineStyle(width, style, color);

		applyValue(newLineStyle, sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {
		LineStyle lineStyle = getDefaultValue();

		if (name.equals("Width")) {
			return lineStyle.getWidth();
		} else if (name.equals("LineType")) {
			return lineStyle.getStyle();
		} else if (name.equals("Color")) {
			return lineStyle.getColor();
		}
		// Unknown names get null.
		return null;
	}

	@Override
	public Class<LineStyle> getValueType() {
		// Reports LineStyle as the class of the held value.
		return LineStyle.class;
	}
}
