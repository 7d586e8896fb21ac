/*
 * Edits an element size as either one of two predefined combo items, auto at index 0 and fill at
 * index 1, or typed text such as "12.5 mm". doSetValue maps auto and fill to their item index and
 * shows any other size as converted text, while doGetValue maps a selected index back to the
 * constant or parses the typed text. Typed text is validated on each key release, so the editor's
 * valid state follows the text while the user types.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSizeConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.common.Messages;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Special cell editor for element-size style values: opens a combo box, but also allows manual text typing
 * 
 */
public class ElementSizeEditableComboBoxCellEditor extends ComboBoxCellEditor {

	private CCombo mCombo;

	/**
	 * Taken from the default locale when the class loads and used to show converted sizes with the
	 * local decimal separator.
	 */
	private static final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance()
			.getDecimalSeparator();

	public ElementSizeEditableComboBoxCellEditor(Composite parent) {
		// Item order must match propertyToEditor and editorToProperty: auto at index 0, fill at
		// index 1.
		super(parent, new String[] {
				Messages.getString("EnumStyleValue.ELEMENTSIZE.AUTO"),
				Messages.getString("EnumStyleValue.ELEMENTSIZE.FILL") }, SWT.NONE);
	}

	/**
	 * @see org.eclipse.jface.viewers.ComboBoxCellEditor#create(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void create(Composite controlParent) {
		super.create(controlParent);
		setValidator(new ICellEditorValidator() {

			/**
			 * @see org.eclipse.jface.viewers.ICellEditorValidator#isValid(java.lang.Object)
			 */
			@Override
			public String isValid(Object value) {
				if (value instanceof String) {
					String autoString = Messages.getString("EnumStyleValue.ELEMENTSIZE.AUTO");
					String fillString = Messages.getString("EnumStyleValue.ELEMENTSIZE.FILL");
					// Accepts empty text, a number with optional decimal part using '.' or ',', an
					// optional single space and one of the units mm, cm, mpt, inch or pt, or the
					// localized auto or fill text; everything is lowercased first, so "12,5 MM"
					// passes.
					Pattern p = Pattern.compile("^$|(\\d+((\\.|\\,)\\d+)?( )?(mm|cm|mpt|inch|pt))|(" + autoString.toLowerCase()
							+ ")|(" + fillString.toLowerCase() + ")$");
					Matcher m = p.matcher(((String) value).toLowerCase());
					if (!m.matches()) {
						return Messages.format("ElementSizeValidator.PROPERTY_INVALID", value.toString());
					}
				}
				// Non-string values are always reported valid.
				return null;
			}
		});
	}

	/**
	 * @see org.eclipse.jface.viewers.ComboBoxCellEditor#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createControl(Composite controlParent) {
		mCombo = (CCombo) super.createControl(controlParent);

		mCombo.addListener(SWT.KeyUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Compares the valid state before and after the key so listeners learn whether the
				// typed text became valid or invalid.
				boolean oldValidState = isValueValid();

				boolean newValidState = isCorrect(mCombo.getText());
				valueChanged(oldValidState, newValidState);
			}
		});
		return mCombo;
	}

	/**
	 * @see org.eclipse.jface.viewers.ComboBoxCellEditor#doSetValue(java.lang.Object)
	 */
	@Override
	protected void doSetValue(Object value) {
		Object index = propertyToEditor(value);

		// index 0 or 1, predefined case
		if (index instanceof Integer && ((Integer) index).intValue() != -1) {
			super.doSetValue(index);
			return;
		}

		// Null or text that is empty clears the combo text.
		if (value == null || value.toString().equals("")) {
			value = "";
			mCombo.setText((String) value);
			return;
		} else {
			// Any other non-null value must be an ElementSize.
			ElementSize elementSize = (ElementSize) value;
			String text = "";
			try {
				// A converted text containing '.' is shown with the local separator, so in a
				// locale using ',' it shows 12,5 instead of 12.5; on conversion failure the text
				// stays empty.
				text = new ElementSizeConverter().convert(elementSize).replace('.', DECIMAL_SEPARATOR);
			} catch (SerializationException e) {
				// nothing to do... return the empty string
			}
			mCombo.setText(text);
			return;
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.ComboBoxCellEditor#doGetValue()
	 */
	@Override
	protected Object doGetValue() {
		int idx = ((Integer) super.doGetValue()).intValue();

		// Index -1 means no predefined item is selected, so the value comes from the typed text.
		if (idx == -1) {
			return getElementSizeFromText(mCombo.getText());
		} else {
			return editorToProperty(idx);
		}
	}

	private Object getElementSizeFromText(String text) {
		// Valid text has its spaces removed and is lowercased before conversion, so "12.5 mm" is
		// parsed as "12.5mm"; invalid text or a failed conversion returns the raw string instead
		// of an ElementSize.
		if (getValidator().isValid(text) == null) {
			try {
				text = text.replace(" ", "");
				return new ElementSizeConverter().deconvert(text.toLowerCase());
			} catch (SerializationException e) {
				return text;
			}
		} else {
			return text;
		}
	}

	/**
	 * Translates the element-size property value to an integer used by the cell editor.
	 */
	public Object propertyToEditor(Object value) {
		// Returns -1 for null, 0 for auto, 1 for fill and the value's string form for any other
		// size.
		if (value == null) {
			return -1;
		} else if (ElementSize.AUTO.equals(value)) {
			return Integer.valueOf(0);
		} else if (ElementSize.FILL.equals(value)) {
			return Integer.valueOf(1);
		}
		return value.toString();
	}

	/**
	 * Retranslates the cell editor value to the property value of the element size
	 */
	public Object editorToProperty(Object value) {
		// Maps 0 to auto and 1 to fill; any other integer or non-integer gives null.
		if (value instanceof Integer) {
			if (((Integer) value).intValue() == 0) {
				return ElementSize.AUTO;
			} else if (((Integer) value).intValue() == 1) {
				return ElementSize.FILL;
			}
			return null;
		}
		return null;
	}
}
