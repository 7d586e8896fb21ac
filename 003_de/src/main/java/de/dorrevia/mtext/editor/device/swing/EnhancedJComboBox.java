/*
 * Combo box with an indeterminate display state, whose flag and listeners are held by an
 * IndeterminateFieldDelegate. Selecting an item through setSelectedItem always clears the flag.
 */
package de.dorrevia.mtext.editor.device.swing;

import javax.swing.JComboBox;

public class EnhancedJComboBox
	extends JComboBox
	implements IndeterminateField
{
	private final IndeterminateFieldDelegate mIndeterminate = new IndeterminateFieldDelegate(this);

	public EnhancedJComboBox()
	{
		super();
	}

	/**
	 * The flag is cleared only after super has stored the selection, so anything the clearing sets
	 * off already finds the new item selected.
	 */
	@Override
	public void setSelectedItem(final Object anObject)
	{
		super.setSelectedItem(anObject);
		setIndeterminate(false);
	}

	public boolean isIndeterminate()
	{
		return mIndeterminate.isIndeterminate();
	}

	public void setIndeterminate(final boolean value)
	{
		mIndeterminate.setIndeterminate(value);
	}

	public void addIndeterminateFieldListener(final IndeterminateFieldListener listener)
	{
		mIndeterminate.addIndeterminateFieldListener(listener);
	}

	public void removeInderminateFieldListener(final IndeterminateFieldListener listener)
	{
		mIndeterminate.removeInderminateFieldListener(listener);
	}
}
