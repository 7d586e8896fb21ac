package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.swt.controls.CheckIconTextCombo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Composite;

/**
 * This class implements a cell editor that uses an icon combo box as its cell editor control for
 * using both checkable and selectable text entries.
 */
public class SelectableComboboxCellEditor extends
		IconComboboxCellEditor<CheckIconTextCombo> {

	/**
	 * This holds the checked indices; the list is set from outside or replaced on apply and is not
	 * copied.
	 */
	private List<Integer> mSelection;

	/**
	 * Creates a new cell editor with a combo containing the given items.
	 * 
	 * @param parent
	 *            the parent control
	 * @param list
	 *            the list of items in the combo box
	 */
	public SelectableComboboxCellEditor(Composite parent,
			List<? extends IconComboboxCellEditorItem> list) {
		super(parent, list);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IconComboboxCellEditor#createCombobox(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected CheckIconTextCombo createCombobox(Composite parent) {
		return new CheckIconTextCombo(parent, getStyle(), true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.CellEditor#doGetValue()
	 */
	@Override
	protected Object doGetValue() {
		return mSelection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.CellEditor#doSetValue(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void doSetValue(Object value) {
		// The value must be an ArrayList, not any List, and the combo must already exist.
		Assert.isTrue(mCombo != null && value instanceof ArrayList);
		mSelection = (ArrayList<Integer>) value;
		// The given list is kept and shown as checked until the editor applies a new selection.
		mCombo.checkSelection(mSelection);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IconComboboxCellEditor#applyEditorValueAndDeactivate()
	 */
	@Override
	void applyEditorValueAndDeactivate() {
		// The checked elements are captured before the base class applies, so the value it reads
		// is the new selection.
		mSelection = mCombo.getCheckedElements();
		super.applyEditorValueAndDeactivate();
	}

	/**
	 * Add a group to the combo box.
	 * 
	 * @param group
	 *            the list of indices in the combo box.
	 */
	public void addGroup(List<Integer> group) {
		// The combo is created by the superclass constructor, so groups can be added only after
		// construction.
		mCombo.addGroup(group);
	}
}
