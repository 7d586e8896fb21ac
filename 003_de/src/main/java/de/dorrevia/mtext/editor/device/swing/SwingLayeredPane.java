package de.dorrevia.mtext.editor.device.swing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLayeredPane;

/**
 * A layered pane that remembers the order in which its children were added. JLayeredPane sorts
 * its children by layer; the focus traversal uses the order of addition instead.
 */
public class SwingLayeredPane extends JLayeredPane
{
	private static final long serialVersionUID = 1L;

	private final List<Component> mOriginalOrder = new ArrayList<Component>();

	/**
	 * Returns the child with the given index in the order of addition.
	 */
	public Component getOriginalOrderComponent(int index)
	{
		return mOriginalOrder.get(index);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		super.addImpl(comp, constraints, index);
		mOriginalOrder.remove(comp);
		mOriginalOrder.add(comp);
	}

	@Override
	public void remove(int index)
	{
		mOriginalOrder.remove(getComponent(index));
		super.remove(index);
	}

	@Override
	public void removeAll()
	{
		mOriginalOrder.clear();
		super.removeAll();
	}
}
