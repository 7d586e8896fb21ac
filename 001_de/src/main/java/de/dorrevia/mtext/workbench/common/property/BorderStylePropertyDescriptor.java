/*
 * Maps a border style to an index in a two-entry combo box and back, with LOWERED at index 0 and
 * RAISED at index 1, each labelled by the style's own name.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class BorderStylePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

	final static String[] mLabels = {BorderStyle.LOWERED.toString(), BorderStyle.RAISED.toString()};
	
	/**
	 * Creates an IPropertyDescriptor for the given property.
	 */
	public BorderStylePropertyDescriptor(Object id, String displayName) {
		super(id, displayName, mLabels);
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// Index 0 gives LOWERED; any other integer, and any value that is not an Integer, gives
		// RAISED.
		if (value instanceof Integer) {
			int val = (Integer) value;
			switch (val) {
				case 0:
					return BorderStyle.LOWERED;
					default:
						return BorderStyle.RAISED;
			}
			
		}
		return BorderStyle.RAISED;
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		if (value instanceof BorderStyle) {
			// Subtracting 2 turns an ident of 2 into index 0 and 3 into index 1; other idents, and
			// values that are not a BorderStyle, fall back to index 1.
			int i = ((BorderStyle) value).getIdent() - 2;
			if (i >= 0 && i < 2) {
				return Integer.valueOf(i);
			}
		}
		return 1;
	}
}
