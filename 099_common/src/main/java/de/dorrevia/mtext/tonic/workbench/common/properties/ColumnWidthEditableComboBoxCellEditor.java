/*
 * Combo box cell editor for column widths that offers the single item "auto" at index 0 and also
 * takes typed widths. Property values go through propertyToEditor to either a list index or text.
 * Reading back, index -1 means typed text, which is checked by ColumnWidthValidator and parsed
 * with ColumnWidthConverter. Typed text is checked again on every key release.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.text.DecimalFormatSymbols;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A combo box cell editor for column widths that offers a list of
 * suggested values and also accepts own inputs.
 */
public class ColumnWidthEditableComboBoxCellEditor extends ComboBoxCellEditor {

	/**
	 * Read once from the default locale when the class loads. Later locale changes are not seen.
	 */
	private static final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance().getDecimalSeparator();
	private CCombo mCombo;

	public ColumnWidthEditableComboBoxCellEditor(Composite parent) {
		super(parent, new String[] { "auto" }, SWT.NONE);
	}

	@Override
	public void create(Composite controlParent) {
		super.create(controlParent);
		// The validator is set after super.create so that the key listener added in createControl
		// finds it through isCorrect.
		setValidator(new ColumnWidthValidator());
	}

	@Override
	protected Control createControl(Composite controlParent) {

		mCombo = (CCombo) super.createControl(controlParent);
		// Validation runs on every key release so the error state follows typing. The validator's
		// message already names the typed text.
		mCombo.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event event) {
				boolean oldValidState = isValueValid();
				boolean newValidState = isCorrect(mCombo.getText());
				valueChanged(oldValidState, newValidState);
			}
		});

		return mCombo;
	}

	@Override
	protected void doSetValue(Object value) {
		Object index = propertyToEditor(value);
		// Only the auto value maps to a list index. Null gives -1, and any other width gives a
		// string, so both use the text branch.
		if (index instanceof Integer && ((Integer) index).intValue() != -1) {
			super.doSetValue(index);
		}
		else {
			if (value == null || value.toString().equals("")) {
				value = "";
				mCombo.setText((String) value);
				return;
			}
			ColumnWidth columnWidth = (ColumnWidth) value;
			String text = "";
			try {
				// The converter writes a dot, which is shown as the locale separator, so "12.5mm"
				// would appear as "12,5mm" where the separator is a comma. If conversion fails,
				// the field shows empty text.
				text = new ColumnWidthConverter().convert(columnWidth).replace('.', DECIMAL_SEPARATOR);
			}
			catch (SerializationException e) {
			}
			mCombo.setText(text);
		}
	}

	@Override
	protected Object doGetValue() {
		int idx = (Integer) super.doGetValue();
		if (idx == -1) {
			return getColumnWidthFromText(mCombo.getText());
		}
		return editorToProperty(idx);
	}

	private Object getColumnWidthFromText(String text) {
		// Invalid text is returned unchanged as a String, not as a column width.
		if (getValidator().isValid(text) == null) {
			try {
				// Spaces are removed and commas become dots, so "12,5 mm" becomes "12.5mm" before
				// parsing.
				text = text.replace(" ", "").replace(',', '.');
				if (text.isEmpty()) {
					text = null;
				}
				return new ColumnWidthConverter().deconvert(text);
			}
			catch (SerializationException e) {
			}
		}
		// This is also reached when deconvert throws, and then returns the cleaned-up text.
		return text;
	}

	public Object propertyToEditor(Object value) {
		if (value == null) {
			return -1;
		}
		if (ColumnWidth.AUTO.equals(value)) {
			return 0;
		}
		return value.toString();
	}

	public Object editorToProperty(Object value) {
		if (value instanceof Integer) {
			// Index 0 is the "auto" item. Any other index maps to null.
			if (((Integer) value).intValue() == 0) {
				return ColumnWidth.AUTO;
			}
			else {
				return null;
			}
		}
		return null;
	}
}
