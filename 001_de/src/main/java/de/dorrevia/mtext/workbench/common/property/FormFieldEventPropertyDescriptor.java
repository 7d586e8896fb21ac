/*
 * Describes a form field event property for the property sheet: while editable it opens a
 * FormFieldEventCellEditor, otherwise the superclass's read-only editor. As converter it passes
 * the stored value to the editor as its string form and turns an edited FormFieldEventValue back
 * into a FormFieldEvent built from its event string.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldEvent;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class FormFieldEventPropertyDescriptor extends ReadOnlyPropertyDescriptor 
	implements IPropertyValueConverter {
	
	/**
	 * Property keys for eight events: focus, format, blur, validate, modify, mouse released, mouse
	 * pressed and click.
	 */
	public static final String ON_FOCUS_PROPERTY = "ON_FOCUS_PROPERTY";
	public static final String ON_FORMAT_PROPERTY = "ON_FORMAT_PROPERTY";
	public static final String ON_BLUR_PROPERTY = "ON_BLUR_PROPERTY";
	public static final String ON_VALIDATE_PROPERTY = "ON_VALIDATE_PROPERTY";
	public static final String ON_MODIFY_PROPERTY = "ON_MODIFY_PROPERTY";
	public static final String ON_MOUSE_RELEASED_PROPERTY = "ON_MOUSE_RELEASED_PROPERTY";
	public static final String ON_MOUSE_PRESSED_PROPERTY = "ON_MOUSE_PRESSED_PROPERTY";
	public static final String ON_CLICK_PROPERTY = "ON_CLICK_PROPERTY";

	public FormFieldEventPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}
	
	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		if (isReadOnly()) {
			return super.createPropertyEditor(parent);
		}
		return new FormFieldEventCellEditor(parent);
	}
	
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		// Null stays null; any other value is shown through its toString.
		return value == null ? null : value.toString();
	}
	
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// Only a FormFieldEventValue is converted, using its prefixed string; any other input,
		// including null, yields null.
		if (value instanceof FormFieldEventValue) {
			return new FormFieldEvent(((FormFieldEventValue) value).getValue());
		} else {
			return null;
		}
	}

}
