/*
 * Converts case-correction types to and from indices into a four-entry combo of localized names,
 * with an empty first entry for an unset value.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class CaseCorrectionPropertyDescriptor extends AbstractComboPropertyDescriptor implements
		IPropertyValueConverter {

	/**
	 * Index 0 is blank and stands for null; indices 1 to 3 follow NONE, LOWER and UPPER, each
	 * label looked up by the key prefix plus the enum constant's name.
	 */
	final static String[] LABELS = new String[] { "", formatCaseCorrectionType(CaseCorrectionType.NONE),
			formatCaseCorrectionType(CaseCorrectionType.LOWER),
			formatCaseCorrectionType(CaseCorrectionType.UPPER) };

	private static String formatCaseCorrectionType(CaseCorrectionType type) {
		return Messages.getString("CaseCorrectionPropertyDescriptor." + type.name());
	}

	/**
	 * Creates an IPropertyDescriptor for the given property.
	 */
	public CaseCorrectionPropertyDescriptor(Object id, String displayName) {
		super(id, displayName, LABELS);
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		if (value instanceof Integer) {
			int val = (Integer) value;
			// Index 0, unknown indices and values that are not an Integer all give null.
			switch (val) {
				case 0:
					return null;
				case 1:
					return CaseCorrectionType.NONE;
				case 2:
					return CaseCorrectionType.LOWER;
				case 3:
					return CaseCorrectionType.UPPER;
			}
		}
		return null;
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		if (value instanceof CaseCorrectionType) {
			switch ((CaseCorrectionType) value) {
				case NONE:
					return Integer.valueOf(1);
				case LOWER:
					return Integer.valueOf(2);
				case UPPER:
					return Integer.valueOf(3);
			}
		}
		// Null and any other value fall back to the blank entry at index 0.
		return Integer.valueOf(0);
	}
}
