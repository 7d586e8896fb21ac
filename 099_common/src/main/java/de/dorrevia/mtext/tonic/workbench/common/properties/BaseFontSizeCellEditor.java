/*
 * Cell editor that edits a base font size with a UnitValueSpinner. Each spinner change is checked
 * through the validator and marks the value valid or not, while the spinner's invalid-value
 * callbacks set and clear the inherited error flag. Pressing Return handles the pending spinner
 * input and ends the edit as on focus loss. Values are normalized with
 * BaseFontSize.getNormalizedSize both when read and when shown.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.InvalidValueListener;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueSpinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class BaseFontSizeCellEditor extends AbstractUnitValueCellEditor
{
	private UnitValueSpinner mSpinner;

	public BaseFontSizeCellEditor(Composite parent)
	{
		super(parent);
	}

	protected Control createControl(Composite parent)
	{
		mSpinner = new UnitValueSpinner(parent, SWT.NONE, false, false, false, true);
		mSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		mSpinner.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Validates each spinner change so the cell editor's valid state follows the
				// current input.
				boolean valid = isCorrect(mSpinner.getSelection());
				setValueValid(valid);
			}
		});

		// Return finishes the edit the same way as leaving the field, so typed text is taken
		// before the value is applied.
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
		UnitValue value = mSpinner.getSelection();
		// The stored value is normalized, so it can differ from what the spinner holds.
		return BaseFontSize.getNormalizedSize(value);
	}

	protected void doSetFocus()
	{
		mSpinner.setFocus();
	}

	
	 @Override
		protected void focusLost() 
		{
			// The spinner may already be disposed when focus is lost, so its input is handled only
			// while it still exists.
			if (mSpinner.isDisposed() == false)
			{
				mSpinner.handleInputChange(false);
			}
			
			super.focusLost();
		}

	protected void doSetValue(Object value)
	{
		UnitValue val = (UnitValue)value;
		if (val == null)
		{
			// A null value shows BaseFontSize.DEFAULT_BASE_FONT_SIZE instead of an empty spinner.
			val = BaseFontSize.DEFAULT_BASE_FONT_SIZE;
		}
		mSpinner.setSelection(BaseFontSize.getNormalizedSize(val));
	}
}
