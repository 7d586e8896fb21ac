/*
 * Edits a minimum media width through a combo box that offers named responsive layout sizes and
 * also accepts free text. doSetValue turns a PixelValue into text, and doGetValue maps the combo
 * text back to a named layout type's value, a converted pixel value, or a plain number. A
 * validator set up in create marks strings that fail conversion or give a negative value as
 * invalid.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.PixelValueConverter;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class MinMediaWidthEditableComboBoxCellEditor extends EditableComboBoxCellEditor {

	private PixelValueConverter mPixelValueConverter = new PixelValueConverter();

	/**
	 * Shared by all instances: the localized names of the ResponsiveLayoutType constants in enum
	 * order, looked up under "ResponsiveLayoutType." plus the constant name, skipping CUSTOM.
	 */
	private static ValueProvider mResponsiveValues = new EditableComboBoxCellEditor.ValueProvider() {

		public String[] values() {
			List<String> result = new ArrayList<String>();
			for (ResponsiveLayoutType responsiveLayoutType : ResponsiveLayoutType.values()) {
				if (!responsiveLayoutType.equals(ResponsiveLayoutType.CUSTOM)) {
					result.add(Messages.getString("ResponsiveLayoutType." + responsiveLayoutType.toString()));
				}
			}
			return result.toArray(new String[result.size()]);
		}
	};

	public MinMediaWidthEditableComboBoxCellEditor(Composite parent, int style) {
		super(parent, style, mResponsiveValues);
	}

	public MinMediaWidthEditableComboBoxCellEditor(Composite parent, int style,
			EditableComboBoxCellEditor.ValueProvider values) {
		super(parent, style, values);
	}

	@Override
	public void create(Composite parent) {
		super.create(parent);
		setValidator(new ICellEditorValidator() {

			// Non-String values pass unchecked. A string is reported invalid when the converter
			// throws or returns a negative value, and both cases use the same message.
			public String isValid(Object value) {
				if (value instanceof String) {
					try {
						PixelValue newMediaWidth = new PixelValueConverter().deconvert((String) value);
						if (newMediaWidth.getValue() < 0) {
							return Messages.format("PixelValue.ErrorMessage", value);
						}
					} catch (SerializationException e) {
						return Messages.format("PixelValue.ErrorMessage", value);
					}
				}
				return null;
			}
		});
	}

	@Override
	protected void doSetValue(Object value) {
		// A null value shows an empty combo text.
		String stringValue = "";
		if (value != null) {
			stringValue = mPixelValueConverter.convert((PixelValue) value);
		}
		super.doSetValue(stringValue);
	}

	@Override
	protected Object doGetValue() {
		// Empty text yields null. Otherwise the text is first matched against the localized name
		// of every layout type, CUSTOM included here, and a match returns that type's value.
		// Failing that, the converter parses it. If the converter throws, the text is read as a
		// plain number, so "320" becomes PixelValue(320.0). Text that is not a number yields null.
		String stringValue = mCombo.getText();
		if (Utils.isNotEmpty(stringValue)) {
			try {
				for (ResponsiveLayoutType responsiveLayoutType : ResponsiveLayoutType.values()) {
					if (Messages.getString("ResponsiveLayoutType." + responsiveLayoutType.toString()).toString()
							.equals(stringValue)) {
						return responsiveLayoutType.getValue();
					}
				}
				return mPixelValueConverter.deconvert(stringValue);
			} catch (SerializationException e) {
				try {
					Double value = Double.valueOf(stringValue);
					return new PixelValue(value);
				} catch (NumberFormatException e1) {
					return null;
				}
			}
		}
		return null;
	}
}
