/*
 * Offers a data node's allowed validation values in a read-only combo cell editor. Each value is
 * shown by its description, or by the value formatted with the output format when that is empty.
 * When empty values are allowed, index 0 is an extra empty entry and every real value moves up by
 * one. doSetValue maps a property value to a combo index, and doGetValue maps the selected index
 * back, fetching the validation values again each time.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeProvider;
import de.dorrevia.mtext.tonic.data.IDataNodeProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueFormatter;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ListComboBoxEditor extends ComboBoxCellEditor
{
	private static final String EMPTY_VALUE = "";

	private final Language mLanguage;

	private DataNodeValidation mValidation;

	private DataNodeProvider mDataNodeProvider;

	public ListComboBoxEditor(Composite parent, AbstractDataNodeDef definition, Language language, DataNodeProvider dataNodeProvider)
	{
		super(parent, new String[0], SWT.READ_ONLY | SWT.BORDER);
		mLanguage = language;
		mValidation = definition.getValidation();
		mDataNodeProvider = dataNodeProvider;
		ValidationValue[] items = getValidationValues();
		boolean allowEmptyValue = mValidation.isEmptyValueAllowed();
		// Three values with empty allowed give four labels. If the values could not be read, only
		// the empty entry remains, or no entry at all.
		String[] labels = new String[items == null ? (allowEmptyValue ? 1 : 0) : (allowEmptyValue ? items.length + 1
				: items.length)];
		if (allowEmptyValue)
		{
			labels[0] = EMPTY_VALUE;
		}

		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				ValidationValue validationValue = items[i];
				String desc = validationValue.getDescription() == null ? null : validationValue.getDescription()
						.getValue(language);
				// Falls back to the formatted value when the description is missing or empty.
				if (Utils.isEmpty(desc))
				{
					Object value = validationValue.getValue(language);
					desc = DataNodeValueFormatter.format(definition.getOutputFormat(language), value, language);
				}
				labels[allowEmptyValue ? i + 1 : i] = desc;
			}
		}
		setItems(labels);
	}

	public Object editorToProperty(Object value)
	{
		// With empty allowed, index 0 gives the empty string and index 2 gives the second value.
		// Index -1 (no selection) gives null either way, through -2 or -1.
		int idx = (Integer) value;
		if (mValidation.isEmptyValueAllowed())
		{
			if (idx == 0)
			{
				return EMPTY_VALUE;
			}
			idx--;
		}

		if (idx < 0)
		{
			return null;
		}

		ValidationValue[] values = getValidationValues();
		// Values are fetched again, not cached, so the index relies on the validation returning
		// the same order as when the labels were built.
		return values[idx].getValue(mLanguage);
	}

	@Override
	protected Control createControl(Composite parent)
	{
		CCombo control = (CCombo) super.createControl(parent);
		control.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Reports a value change with both validity flags true on each selection, rather
				// than waiting for the editor to lose focus.
				fireEditorValueChanged(true, true);
			}
		});
		return control;
	}

	public Object propertyToEditor(Object value)
	{
		ValidationValue[] values = getValidationValues();

		if (values == null)
		{
			// -1 means no selection when the values cannot be read.
			return -1;
		}

		int indexOf = -1;

		for (int i = 0; i < values.length; i++)
		{
			Object val = values[i].getValue(mLanguage);
			// Matches by identity or equals, so a null value matches a null entry; the first match
			// wins.
			if (val == value || (val != null && val.equals(value)))
			{
				indexOf = i;
				break;
			}
		}

		// A value found at 2 with empty allowed gives 3. A value that is not found gives 0 (the
		// empty entry) with empty allowed, and -1 otherwise.
		return mValidation.isEmptyValueAllowed() ? indexOf + 1 : indexOf;
	}

	@Override
	protected Object doGetValue()
	{
		Object value = super.doGetValue();
		return editorToProperty(value);
	}

	@Override
	protected void doSetValue(Object value)
	{
		Object editorValue = propertyToEditor(value);
		super.doSetValue(editorValue);
	}

	private ValidationValue[] getValidationValues()
	{
		try
		{
			return mValidation.getValues(mDataNodeProvider);
		}
		catch (IDataNodeProvider.DataNodeProviderException e)
		{
			return null;
		}
	}
}
