/*
 * Turns a Comb graphic into a single ".GRF .COMB" line of space-separated Name=value pairs and
 * hands it to the MGrafSerializer. Each property is read from the comb by key. Size values go
 * through toUnitValue, and appendValue picks the output form by runtime type. A property whose
 * value is null is left out of the line entirely. The font uses its own font(...) syntax.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.UnitValue;

import java.util.Iterator;
import java.util.Set;

/**
 * Serializer for writing out objects of type {@link Comb} into MTXT file.
 *
 */
public class CombSerializer implements GrafObjectSerializer {

	@Override
	public void serialize(MGrafSerializer mgrafSerializer, GrafObject element)
			throws MGrafSerializationFailedException {
		// Any other element type is skipped without output or error.
		if (element instanceof Comb) {
			Comb comb = (Comb) element;
			StringBuffer combLine = new StringBuffer();

			combLine.append(".GRF .COMB");

			// Properties are written in this fixed order; only non-null ones appear.
			appendProperty(combLine, "CharactersCount", comb.getValue("charactersCount"));
			appendProperty(combLine, "Width", toUnitValue(comb.getValue("width")));
			appendProperty(combLine, "StartLineHeight", toUnitValue(comb.getValue("startLineHeight")));
			appendProperty(combLine, "EndLineHeight", toUnitValue(comb.getValue("endLineHeight")));
			appendProperty(combLine, "InnerLineHeight", toUnitValue(comb.getValue("innerLineHeight")));
			appendProperty(combLine, "SeparatorLineHeight", toUnitValue(comb.getValue("separatorLineHeight")));

			appendProperty(combLine, "SeparatorLineWidth", comb.getValue("separatorLineWidth"));
			appendProperty(combLine, "OuterLineWidth", comb.getValue("outerLineWidth"));
			appendProperty(combLine, "InnerLineWidth", comb.getValue("innerLineWidth"));

			appendProperty(combLine, "SeparatorPositions", comb.getValue("separatorPositions"));
			appendProperty(combLine, "Color", comb.getValue("color"));
			appendProperty(combLine, "TextColor", comb.getValue("textColor"));
			appendProperty(combLine, "BackgroundColor", comb.getValue("backgroundColor"));
			appendProperty(combLine, "Text", comb.getValue("text"));
			appendPropertyFont(combLine, "Font", (FontInformation) comb.getValue("fontInformation"));

			// Left and Top come from the stored position and go through the same unit conversion
			// as the sizes.
			Point position = (Point) comb.getValue("position");
			appendProperty(combLine, "Left", toUnitValue(position.getX()));
			appendProperty(combLine, "Top", toUnitValue(position.getY()));

			mgrafSerializer.addLine(combLine.toString());
		}
	}

	/**
	 * Plain numbers are taken as millipoints and truncated by intValue, e.g. 12.7 becomes 12. Any
	 * type other than UnitValue or Number returns null, which drops the property.
	 */
	private UnitValue toUnitValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof UnitValue) {
			return (UnitValue)value;
		} else if (value instanceof Number) {
			return new UnitValue(((Number)value).intValue(), UnitValue.MILLIPOINT);
		} else {
			return null;
		}
	}

	void appendProperty(StringBuffer result, String name, Object value) {
		if (value != null) {
			result.append(' ');
			result.append(name);
			result.append('=');
			appendValue(result, value);
		}
	}

	/**
	 * Sets become one quoted comma list, e.g. {1,3} gives '1,3'. Any type not handled here is
	 * written through its toString().
	 */
	void appendValue(StringBuffer result, Object value) {
		if (value instanceof UnitValue) {
			result.append(((UnitValue) value).toString());
		} else if (value instanceof Color) {
			result.append(((Color) value).getName());
		} else if (value instanceof Set<?>) {
			@SuppressWarnings("unchecked")
			Iterator<Object> it = (Iterator<Object>) ((Set<?>) value).iterator();
			// The set size only sets the buffer's initial capacity.
			StringBuffer buff = new StringBuffer(((Set<?>) value).size());
			buff.append("'");
			while (it.hasNext()) {
				Object object = it.next();
				buff.append(object);
				if (it.hasNext()) {
					buff.append(",");
				}
			}
			buff.append("'");
			result.append(buff);
		} else if (value instanceof String) {
			String s = (String)value;
			// A string that contains an apostrophe is wrapped in double quotes instead, e.g. it's
			// becomes "it's". Strings containing both quote kinds are not escaped.
			char appos = (s.indexOf('\'') > -1 ? '"' : '\'');
			result.append(appos);
			result.append(value);
			result.append(appos);
		} else {
			result.append(value);
		}
	}

	/**
	 * Writes font(name,size) and then each active style flag in this fixed order, e.g. font('Times
	 * New Roman',12,bold,italic). As in appendProperty, a null font writes nothing.
	 */
	void appendPropertyFont(StringBuffer result, String name, FontInformation value) {
		if (value != null) {
			result.append(' ');
			result.append(name);
			result.append('=');
			result.append("font(");

			String fontName = value.getMTextName();
			// Only a space triggers quoting of the font name, unlike appendValue's string quoting.
			boolean appos = (fontName.indexOf(' ') > -1);
			if (appos) {
				result.append('\'');
			}
			result.append(fontName);
			if (appos) {
				result.append('\'');
			}
			result.append(',');
			result.append(value.getPointSize());
			if (value.isBold()) {
				result.append(',');
				result.append("bold");
			}
			if (value.isBookmark()) {
				result.append(',');
				result.append("bookmark");
			}
			if (value.isItalic()) {
				result.append(',');
				result.append("italic");
			}
			if (value.isUnderlined()) {
				result.append(',');
				result.append("underline");
			}
			if (value.isReversed()) {
				result.append(',');
				result.append("reverse");
			}
			if (value.isStrikeout()) {
				result.append(',');
				result.append("strikeout");
			}
			if (value.isSubscript()) {
				result.append(',');
				result.append("subscript");
			}
			if (value.isSuperscript()) {
				result.append(',');
				result.append("superscript");
			}
			if (value.isHidden()) {
				result.append(',');
				result.append(CommandParameterParser.PARAM_HIDDEN_LOWERCASE);
			}
			if (value.isDisableLinebreaks()) {
				result.append(',');
				result.append("disablelinebreaks");
			}

			result.append(')');
		}
	}
}
