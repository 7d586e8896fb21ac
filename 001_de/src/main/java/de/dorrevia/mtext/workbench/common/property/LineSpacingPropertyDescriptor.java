/*
 * Edits a LineSpacing property as text. The validator and editorToProperty share
 * convertEditorValue, so text passes validation exactly when it converts. Text containing "%"
 * becomes a PERCENT spacing; any other text is converted to twips with centimetres as the default
 * unit and becomes FIX.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class LineSpacingPropertyDescriptor extends TextPropertyDescriptorFix implements IPropertyValueConverter {
	public LineSpacingPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
		setValidator(createValidator());
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		// The value is shown in LineSpacing's own text form, and null is shown as empty.
		return value == null ? "" : ((LineSpacing) value).toMTextString();
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		try {
			// Unparsable text becomes null instead of an error, since the validator has already
			// reported it.
			return convertEditorValue(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	ICellEditorValidator createValidator() {
		return new ICellEditorValidator() {
			@Override
			public String isValid(Object value) {
				try {
					convertEditorValue(value);
					return null;
				} catch (NumberFormatException e) {
					return Messages.format("LineSpacingPropertyDescriptor.INVALID_NUMBER", value.toString());
				}
			}
		};
	}

	private Object convertEditorValue(Object value) {
		if (value == null) {
			return null;
		}

		String s = value.toString();
		// An empty string clears the value.
		if (s.length() == 0) {
			return (LineSpacing) null;
		} else {
			int lineSpacingValue;
			LineSpacing.LineSpacingType type = LineSpacing.LineSpacingType.FIX;
			if (s.contains("%")) {
				type = LineSpacing.LineSpacingType.PERCENT;
				// Only the text before the first "%" is parsed, so "120%" gives 120 PERCENT, while
				// "120 %" fails because of the space.
				lineSpacingValue = Integer.parseInt(s.substring(0, s.indexOf("%")));
			} else {
				// The twips result is truncated to int.
				lineSpacingValue = (int) Constants.unitToTwips(s, Constants.MTextUnit.CM);
			}
			LineSpacing lineSpacing = new LineSpacing(lineSpacingValue, type);
			return lineSpacing;
		}
	}
}
