/*
 * Converts between stored line spacing values and four combo labels, which stand for 100, 120, 150
 * and 200 percent. Both directions scale the percentage by the element's fontSize property
 * relative to 12 points and go through the Constants twips conversions. A value that matches no
 * label is shown and entered as a plain number.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a specific {@link AbstractComboPropertyDescriptor} for handling mtext linespacing values for properties of
 * {@link ISyntaxElement} objects.
 * <p>
 * The dropdown contains values for single line spacing, 1.2, 1.5 and double line spacing.
 */
public class FontLinespacingPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {
	public FontLinespacingPropertyDescriptor(Object id, String displayName) {
		super(id, displayName, VALUES);
		setReadOnly(false);
	}

	private static final String[] VALUES = new String[] {
		Messages.getString("FontLinespacingPropertyDescriptor.Single"),
		Messages.format("FontLinespacingPropertyDescriptor.LineMultiplier",1.2),
		Messages.format("FontLinespacingPropertyDescriptor.LineMultiplier",1.5),
		Messages.getString("FontLinespacingPropertyDescriptor.Double")
	};
	/**
	 * Keys are percentages and each label appears once, so the label search in editorToProperty
	 * finds at most one key whatever the map's iteration order.
	 */
	private static final HashMap<Integer,String> VAL_TO_STRING = new HashMap<Integer,String>();
	static {
		VAL_TO_STRING.put(100,VALUES[0]);
		VAL_TO_STRING.put(120,VALUES[1]);
		VAL_TO_STRING.put(150,VALUES[2]);
		VAL_TO_STRING.put(200,VALUES[3]);
	}
	
	public Object editorToProperty(ISyntaxElement syntaxElement,Object value) {
		String text = (String)value;
		if (text == null || text.length() == 0) return null;
		
		Double pts = getFontSize(syntaxElement);
		
		for (Iterator iter = VAL_TO_STRING.keySet().iterator(); iter.hasNext(); ) {
			Integer val = (Integer)iter.next();
			String label = VAL_TO_STRING.get(val);
			if (label.equals(text)) {
				if (pts == null)
					return Constants.mtextLineSpacingToTwips(val.intValue());
				// Example: fontSize 10 and the 150 label give 150 * 10 / 12 = 125, which is
				// truncated to int before the twips conversion.
				double res = val.intValue() * pts.doubleValue() / 12.0;
				return Constants.mtextLineSpacingToTwips((int)res);
			}
		}
		// Text that matches no label is parsed as a plain number and is not scaled by font size.
		// Non-numeric text makes Integer.valueOf throw NumberFormatException.
		return Constants.mtextLineSpacingToTwips(Integer.valueOf(text).intValue());
	}
	private Double getFontSize(ISyntaxElement syntaxElement) {
		return (Double)syntaxElement.getPropertyValue("fontSize");
	}
	
	public Object propertyToEditor(ISyntaxElement syntaxElement,Object value) {
		if (!(value instanceof Integer)) return null;
		int val = ((Integer)value).intValue();
		val = Constants.twipsToMTextLineSpacing(val);
		
		Double pts = getFontSize(syntaxElement);
		if (pts != null) {
			// This reverses the scaling in editorToProperty. A value of 125 with fontSize 10 gives
			// round(12 * 125 / 10) = 150, so the 1.5 label is shown; a percentage with no label
			// falls through to the unscaled number.
			int percent = (int)Math.round(12.0 * (double)val / pts.doubleValue());
			String result = VAL_TO_STRING.get(Integer.valueOf(percent));
			if (result != null) return result;
		} else {
			String result = VAL_TO_STRING.get(Integer.valueOf(val));
			if (result != null) return result;
		}
		
		return String.valueOf(val);
	}
}
