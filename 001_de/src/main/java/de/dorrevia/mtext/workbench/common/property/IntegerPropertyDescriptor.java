package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class IntegerPropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter {
	private final int mDefaultValue;

	public IntegerPropertyDescriptor(Object id, String displayName) {
		this(id, displayName, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public IntegerPropertyDescriptor(Object id, String displayName, int min, int max) {
		this(id, displayName, min, max, false, Integer.MAX_VALUE);
	}

	public IntegerPropertyDescriptor(Object id, String displayName, int min, int max, boolean allowNull) {
		this(id, displayName, min, max, allowNull, Integer.MAX_VALUE);
	}

	/**
	 * Creates a new property descriptor.
	 * 
	 * @param id
	 *            the property identifier
	 * @param displayName
	 *            the property name to show in the view
	 * @param min
	 *            the minimum value
	 * @param max
	 *            the maximum value
	 * @param allowNull
	 *            whether an empty value is accepted
	 * @param defaultValue
	 *            the value that is shown and stored as empty
	 */
	public IntegerPropertyDescriptor(Object id, String displayName, int min, int max, boolean allowNull,
			int defaultValue) {
		super(id, displayName);
		// Must be set before createValidator, which passes mDefaultValue on to the validator.
		this.mDefaultValue = defaultValue;
		setValidator(createValidator(min, max, allowNull));
	}

	ICellEditorValidator createValidator(int min, int max, boolean allowNull) {
		return new IntegerCellEditorValidator(min, max, allowNull, mDefaultValue);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new TextCellEditor(parent);
		ICellEditorValidator validator = getValidator();
		if (validator != null)
			editor.setValidator(validator);
		return editor;
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// Empty text, unparsable text and the default value are all stored as null.
		String str = value.toString();
		try {
			if (str.length() == 0) {
				return null;
			}
			Integer result = Integer.valueOf(str);
			// Example: with default 0, entering "0" stores null.
			return result.intValue() == mDefaultValue ? null : result;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		// A null value or the default value is shown as empty text, mirroring editorToProperty.
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			if (((Number) value).intValue() == mDefaultValue) {
				return "";
			}
			value = value.toString();
		}
		return value;
	}
}
