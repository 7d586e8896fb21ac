/*
 * Integer editor with an extra check box that sets a no-limit value and disables the text field
 * while checked. Checking saves the current text and writes the no-limit value; unchecking
 * restores the saved text, then focuses and selects it. setControlValue and refreshValue keep the
 * box and the saved text in step with values set from outside, and focus and enablement handling
 * covers both controls. doFillIntoGrid must run before the other overrides, which use the button
 * it creates.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.util.ObjectUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class IntegerNodeEditorWithUnlimitedOption extends IntegerNodeEditor
{
	private Button mNoLimitButton;
	private String mPrevValue;

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
	{
		// The inherited layout gets one column fewer, so the check box fills the last column.
		super.doFillIntoGrid(parent, toolkit, numColumns - 1);
		
		String noLimitValueLabel = getNoLimitValueLabel();
		mNoLimitButton = toolkit.createButton(parent, noLimitValueLabel, SWT.CHECK | SWT.LEFT);
		
		GridData gdButton = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		mNoLimitButton.setLayoutData(gdButton);

		mNoLimitButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				Button button = (Button) e.widget;
				Text textControl = getTextControl();
				boolean isSelected = button.getSelection();
				if (isSelected) {
					// Saved so that unchecking can restore it.
					mPrevValue = textControl.getText();
					textControl.setText(getNoLimitValue());
				}
				else {
					// With nothing saved, the text keeps the no-limit value and only focus and
					// selection change.
					if (mPrevValue != null) {
						textControl.setText(mPrevValue);
						button.setSelection(isSelected);
					}
					textControl.setFocus();
					textControl.selectAll();
				}
				// Runs for both states: it disables the text while checked and enables it
				// otherwise.
				setEnabledTextControl(button);
			}
		});

		return 0;
	}

	@Override
	protected void setControlValue(String newValue, boolean disableFireListener)
	{
		super.setControlValue(newValue, disableFireListener);
		
		String noLimitValue = getNoLimitValue();
		
		// The box is checked only when the incoming value equals the no-limit value, as
		// ObjectUtils.equals compares them.
		boolean isNoLimitValue = ObjectUtils.equals(newValue, noLimitValue, true);
		mNoLimitButton.setSelection(isNoLimitValue);
		
		setEnabledTextControl(mNoLimitButton);
	}
	
	private void setEnabledTextControl(Button button)
	{
		boolean selection = button.getSelection();
		getTextControl().setEnabled(!selection);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		mNoLimitButton.setEnabled(enabled);
		
		super.setEnabled(enabled);

		// After enabling, the text's state is set again from the box, so a checked box keeps the
		// text disabled.
		if (enabled)
			setEnabledTextControl(mNoLimitButton);
	}
	
	@Override
	public boolean setFocus()
	{
		Text textControl = getTextControl();
		boolean textEnabled = textControl.isEnabled();
		// Focus goes to the check box when the text is disabled.
		if (textEnabled)
			return super.setFocus();
		
		return mNoLimitButton.setFocus();
	}

	@Override
	public boolean isFocusControl()
	{
		// The editor counts as focused when either the text or the check box has focus.
		boolean focusControl = super.isFocusControl();
		if (focusControl)
			return true;
		
		boolean buttonFocusControl = mNoLimitButton.isFocusControl();
		return buttonFocusControl;
	}
	
	@Override
	public void refreshValue()
	{
		// "0" is the value restored on unchecking when the refreshed value is the no-limit value.
		// Otherwise the refreshed value is the one restored on unchecking.
		mPrevValue = "0";
		super.refreshValue();
		String value = getValue();
		if (!ObjectUtils.equals(value, getNoLimitValue(), true))
			mPrevValue = value;
	}

}
