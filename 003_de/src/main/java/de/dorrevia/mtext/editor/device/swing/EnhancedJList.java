package de.dorrevia.mtext.editor.device.swing;

import javax.swing.JList;
import javax.swing.ListModel;

public class EnhancedJList
	extends JList
	implements IndeterminateField
{
	private final IndeterminateFieldDelegate mIndeterminate = new IndeterminateFieldDelegate(this);
	/**
	 * When false, selection never changes the indeterminate state; it can then only be changed
	 * through setIndeterminate.
	 */
	private final boolean mDeterminateOnSelection;

	/**
	 * Ctor.
	 *
	 * @param aDataModel
	 * @param aDeterminateOnSelection Soll die Liste damit als vergleichbar mit eine JComboBox behandelt werden, so
	 *            daß bei der indeterminate/indefinite-Anzeigefunktion mit der Änderung der Selektion der
	 *            determinate-Zustand angenommen wird.
	 * @see EnhancedJList#EnhancedJList(Object[], boolean)
	 */
	public EnhancedJList(final ListModel aDataModel, final boolean aDeterminateOnSelection)
	{
		super(aDataModel);
		mDeterminateOnSelection = aDeterminateOnSelection;
	}

	/**
	 * Ctor.
	 *
	 * @param aListData
	 * @param aDeterminateOnSelection Soll die Liste damit als vergleichbar mit eine JComboBox behandelt werden, so
	 *            daß bei der indeterminate/indefinite-Anzeigefunktion mit der Änderung der Selektion der
	 *            determinate-Zustand angenommen wird.
	 * @see EnhancedJList#EnhancedJList(ListModel, boolean)
	 */
	public EnhancedJList(final Object aListData[], final boolean aDeterminateOnSelection)
	{
		super(aListData);
		mDeterminateOnSelection = aDeterminateOnSelection;
	}

	@Override
	public void setSelectedIndex(final int index)
	{
		// The selection is applied before the state is cleared, so selection listeners still see
		// an indeterminate list.
		super.setSelectedIndex(index);
		if (mDeterminateOnSelection)
			setIndeterminate(false);
	}

	/**
	 * Only this and setSelectedIndex clear the state. Other selection methods, such as
	 * addSelectionInterval or clearSelection, leave it as it is.
	 */
	@Override
	public void setSelectionInterval(final int anchor, final int lead)
	{
		super.setSelectionInterval(anchor, lead);
		if (mDeterminateOnSelection)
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
