/*
 * Binds a data node's string value to an SWT Combo whose items come from validation values
 * resolved for a language. An editable combo reports every text change, and a read-only one
 * reports the selected item. Values from the model go through applyValue, which avoids needless
 * selection or text resets. setValues rebuilds the items only when the resolved strings differ,
 * and then re-applies the value that was current before.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.view.InlineFieldView;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboboxAdapter extends SWTFieldAdapter<Combo, String>
{
	ComboboxAdapter(DataNode dataNode, Composite parent, ValidationValue[] values, boolean editable,Language language)
	{
		super(dataNode, createCombo(parent, values, editable,language));

		if (editable)
		{
			getControl().addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					// Each keystroke in an editable combo pushes the full text as the new value.
					setValue(getControl().getText());
				}
			});
		}
		else
		{
			getControl().addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					int selectionIndex = getControl().getSelectionIndex();
					// A missing selection, index -1, is stored as the empty string.
					setValue(selectionIndex < 0 ? "" : getControl().getItem(selectionIndex));
				}

				public void widgetDefaultSelected(SelectionEvent e)
				{
					widgetSelected(e);
				}
			});
		}
	}

	private static Combo createCombo(Composite parent, ValidationValue[] values, boolean editable,Language language)
	{
		int style = SWT.DROP_DOWN;
		// Without READ_ONLY the combo accepts typed text, which only the modify listener reports.
		if (!editable)
			style |= SWT.READ_ONLY;

		Combo result = new Combo(parent, style);

		String[] resolvedValues = resolveValues(values,language);
		doSetValues(result, resolvedValues);

		return result;
	}

	protected void applyValue(Combo widget, String value)
	{
		// avoid to reset the cursor position when the value has not changed
		int selectionIndex = widget.getSelectionIndex();
		// An unknown value gives -1. The selection is then cleared and the text set, if it differs.
		int valueIndex = widget.indexOf(value);
		if (valueIndex < 0)
		{
			if (!widget.getText().equals(value))
			{
				widget.deselectAll();
				widget.setText(value);
			}
		}
		else if (valueIndex != selectionIndex)
			widget.select(valueIndex);
	}

	/**
	 * Null becomes the empty string, and other objects use toString.
	 */
	protected String toEditorValue(Object value)
	{
		if (value instanceof String)
			return (String) value;

		return value == null ? "" : value.toString();
	}

	protected void applyDescription(Combo widget, String value)
	{
	}

	String[] getValues()
	{
		Combo combo = getControl();
		String[] result = new String[combo.getItemCount()];
		for (int i = 0, count = combo.getItemCount(); i < count; i++)
			result[i] = combo.getItem(i);
		return result;
	}

	void setValues(ValidationValue[] values,Language language)
	{
		Combo combo = getControl();
		String[] resolvedValues = resolveValues(values,language);

		// Compares item strings in order, so a change in order alone also rebuilds the items.
		if (!equalsValues(resolvedValues))
		{
			// The current value is read before removeAll clears the items and the selection, and
			// it is re-applied after the inherited state is reset.
			String value = toEditorValue(getValue());
			doSetValues(combo, resolvedValues);
			resetCurrentValue();

			applyValue(value);
		}
	}

	private static String[] resolveValues(ValidationValue[] values,Language language)
	{
		// Every validation value must give a non-null value for the language, since toString is
		// called on it.
		String[] result = new String[values.length];
		for (int i = 0, count = values.length; i < count; i++)
			result[i] = values[i].getValue(language).toString();
		return result;
	}

	private boolean equalsValues(String[] values)
	{
		String[] comboValues = getValues();
		return Arrays.equals(comboValues, values);
	}

	private static void doSetValues(Combo combo, String[] values)
	{
		combo.removeAll();
		for (String value : values)
		{
			combo.add(value);
		}
	}

	@Override
	public boolean needRecreate(InlineFieldView view)
	{
		return false;
	}

}
