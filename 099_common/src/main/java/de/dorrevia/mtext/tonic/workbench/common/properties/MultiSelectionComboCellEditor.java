/*
 * Edits a choice of several values from a fixed list. A label shows the chosen labels joined by
 * commas, and a button opens a ListSelectionDialog with the current choice preselected. On OK the
 * chosen values are put back into list order, then stored, shown and applied at once. Values go in
 * and come out as copies of String arrays.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Cell editor that selects several of a fixed list of values. The value is a String[] of the
 * selected values (in the order of the list); the labels are shown to the user.
 */
public class MultiSelectionComboCellEditor extends CellEditor {

	/**
	 * Parallel to mLabels: labelOf takes the label at the index of the matching value, so mLabels
	 * needs an entry for each index of mValues.
	 */
	private final String[] mValues;
	private final String[] mLabels;
	/**
	 * Starts empty rather than null, so updateText, doGetValue and the dialog's preselect all work
	 * before any value is set.
	 */
	private String[] mSelection = new String[0];
	/**
	 * Null until createControl has run; updateText skips the label until then.
	 */
	private Label mText;

	public MultiSelectionComboCellEditor(Composite parent, String[] values, String[] labels) {
		super(parent, SWT.NONE);
		mValues = values;
		mLabels = labels;
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		composite.setLayout(layout);
		mText = new Label(composite, SWT.NONE);
		mText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button button = new Button(composite, SWT.PUSH);
		button.setText("..."); //$NON-NLS-1$
		button.addListener(SWT.Selection, e -> openSelection(composite));
		return composite;
	}

	private void openSelection(Composite composite) {
		ListSelectionDialog dialog = ListSelectionDialog.of(Arrays.asList(mValues))
				.contentProvider(ArrayContentProvider.getInstance()).labelProvider(new LabelProvider() {
					@Override
					public String getText(Object element) {
						return labelOf((String) element);
					}
				}).preselect(mSelection).create(composite.getShell());
		if (dialog.open() == Window.OK) {
			// The dialog returns an Object[], which is copied into a String[] so its entries can
			// be compared with mValues.
			List<String> selected = Arrays.asList(Arrays.copyOf(dialog.getResult(), dialog.getResult().length, String[].class));
			List<String> ordered = new ArrayList<>();
			// Walking mValues rather than the dialog result keeps list order: with the list [a, b,
			// c], choosing c and a gives [a, c].
			for (String value : mValues)
				if (selected.contains(value))
					ordered.add(value);
			mSelection = ordered.toArray(new String[ordered.size()]);
			updateText();
			// The editor is marked dirty and then tells listeners to apply the new value straight
			// away.
			markDirty();
			fireApplyEditorValue();
		}
	}

	private String labelOf(String value) {
		for (int i = 0; i < mValues.length; i++)
			if (mValues[i].equals(value))
				return mLabels[i];
		// A value that is not in the list is shown as itself.
		return value;
	}

	private void updateText() {
		StringBuilder text = new StringBuilder();
		for (String value : mSelection) {
			if (text.length() > 0)
				text.append(", "); //$NON-NLS-1$
			text.append(labelOf(value));
		}
		if (mText != null && !mText.isDisposed())
			mText.setText(text.toString());
	}

	@Override
	protected Object doGetValue() {
		// A copy, so callers cannot change the stored selection.
		return mSelection.clone();
	}

	@Override
	protected void doSetFocus() {
		getControl().setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// Null becomes an empty selection; any other value must be a String[].
		mSelection = value == null ? new String[0] : ((String[]) value).clone();
		updateText();
	}
}
