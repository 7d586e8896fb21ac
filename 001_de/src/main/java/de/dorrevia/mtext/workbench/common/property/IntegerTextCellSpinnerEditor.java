/*
 * Cell editor that edits a whole number with an SWT spinner. The value is read and written as an
 * Integer.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class IntegerTextCellSpinnerEditor extends CellEditor {
	private Spinner mSpinner;

	public IntegerTextCellSpinnerEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(Composite parent) {
		mSpinner = new Spinner(parent, SWT.BORDER);
		// The spinner starts at 0 with a range of 0..9999, no decimal digits, and a step and page
		// size of 1.
		mSpinner.setValues(0, 0, 9999, 0, 1, 1);
		mSpinner.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key presses are forwarded to CellEditor.keyReleaseOccured, which applies the
				// edit on Enter and cancels it on Escape.
				keyReleaseOccured(e);
			}
		});
		return mSpinner;
	}

	@Override
	protected Object doGetValue() {
		return mSpinner.getSelection();
	}

	@Override
	protected void doSetFocus() {
		mSpinner.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// Non-Integer values, including null, leave the spinner unchanged.
		if (value instanceof Integer)
			mSpinner.setSelection((Integer) value);
	}

	/**
	 * mSpinner is created by createControl, which the CellEditor constructor runs, so these
	 * setters work right after construction.
	 */
	public void setDefault(int defaultValue) {
		mSpinner.setSelection(defaultValue);
	}

	public void setMinimum(int minValue) {
		mSpinner.setMinimum(minValue);
	}
}
