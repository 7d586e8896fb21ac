/*
 * Cell editor that edits a character height with a CharHeightSpinner whose default unit is points.
 * As with the base font size editor, every spinner change sets the valid state via the validator,
 * the spinner's invalid-value callbacks set and clear the inherited error flag, and Return handles
 * the spinner input and then ends the edit. Values pass through unchanged: the spinner's selection
 * is returned as it is, and a set value is cast to CharHeight and given to the spinner, null
 * included.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.InvalidValueListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CharHeightCellEditor extends AbstractUnitValueCellEditor
{
	private CharHeightSpinner mSpinner;

	public CharHeightCellEditor(Composite parent)
	{
		super(parent);
	}

	protected Control createControl(Composite parent)
	{
		mSpinner = new CharHeightSpinner(parent, SWT.NONE);
		mSpinner.setDefaultUnit(UnitValue.Unit.PT);
		mSpinner.setContertZeroToNull(true);
		mSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		mSpinner.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Runs the validator on each change so the valid state tracks the spinner.
				boolean valid = isCorrect(mSpinner.getSelection());
				setValueValid(valid);
			}
		});

		// Return applies the typed input through focusLost before the edit ends.
		mSpinner.addTraverseListener(e -> {
			if (e.detail == SWT.TRAVERSE_RETURN)
			{
				focusLost();
			}
		});

		mSpinner.setInvalidValueListener(new InvalidValueListener()
		{

			public void invalid()
			{
				setErrorOccurred(true);
			}

			public void reset()
			{
				setErrorOccurred(false);
			}
		});

		return mSpinner;
	}

	protected Object doGetValue()
	{
		return mSpinner.getSelection();
	}

	protected void doSetFocus()
	{
		mSpinner.setFocus();
	}

	@Override
	protected void focusLost()
	{
		// Input is handled only while the spinner still exists, since focus loss can follow
		// disposal.
		if (mSpinner.isDisposed() == false)
		{
			mSpinner.handleInputChange(false);
		}

		super.focusLost();
	}

	protected void doSetValue(Object value)
	{
		// Unlike the base font size editor, no default replaces null here.
		CharHeight val = (CharHeight) value;
		mSpinner.setSelection(val);
	}
}
