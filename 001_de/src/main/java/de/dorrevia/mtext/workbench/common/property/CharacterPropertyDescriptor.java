/*
 * Edits a single-character property as text, turning an empty field into null and a null property
 * into an empty field.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class CharacterPropertyDescriptor extends TextPropertyDescriptorFix implements IPropertyValueConverter {

	public CharacterPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
		setValidator(new ICellEditorValidator() {
			@Override
			public String isValid(Object value) {
				// Text longer than one character gets a localized error message; empty text
				// passes.
				return value.toString().length() > 1 ? Messages
						.getString("CharacterPropertyDescriptor.SINGLE_CHAR_ERROR_MESSAGE")
						: null;
			}
		});
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		String s = value.toString();
		// Only the first character is kept, e.g. "x" gives 'x'.
		return s.length() == 0 ? null : Character.valueOf(s.charAt(0));
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		return value == null ? "" : value.toString();
	}
}
