package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.CheckBoxState;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, undefined state (shown as a bar over the box), for example for a
 * setting that differs within a multiple selection. A click by the user leaves the undefined
 * state. Each change of the state fires the property change "stateChanged".
 */
public class JThreeStateCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;

	private boolean mIndeterminate;

	public JThreeStateCheckBox()
	{
		this(null);
	}

	public JThreeStateCheckBox(String text)
	{
		super(text);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				CheckBoxState old = mIndeterminate ? CheckBoxState.UNDEFINED
						: (isSelected() ? CheckBoxState.NOT_CHECKED : CheckBoxState.CHECKED);
				mIndeterminate = false;
				repaint();
				firePropertyChange("stateChanged", old, getState());
			}
		});
	}

	/**
	 * Returns whether the check box is in the undefined state.
	 */
	public boolean isIndeterminate()
	{
		return mIndeterminate;
	}

	public CheckBoxState getState()
	{
		if (mIndeterminate)
			return CheckBoxState.UNDEFINED;
		return isSelected() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED;
	}

	/**
	 * Sets the state; UNDEFINED keeps the checked flag underneath.
	 */
	public void setState(CheckBoxState state)
	{
		CheckBoxState old = getState();
		if (CheckBoxState.UNDEFINED.equals(state))
		{
			mIndeterminate = true;
		}
		else
		{
			mIndeterminate = false;
			super.setSelected(CheckBoxState.CHECKED.equals(state));
		}
		repaint();
		if (!old.equals(state))
			firePropertyChange("stateChanged", old, state);
	}

	/**
	 * Selecting or deselecting leaves the undefined state.
	 */
	@Override
	public void setSelected(boolean selected)
	{
		mIndeterminate = false;
		super.setSelected(selected);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (mIndeterminate)
		{
			Icon icon = getIcon() != null ? getIcon() : UIManager.getIcon("CheckBox.icon");
			int size = icon != null ? icon.getIconHeight() : 13;
			int x = getInsets().left + (getComponentOrientation().isLeftToRight() ? 0 : getWidth() - size);
			int y = (getHeight() - size) / 2;
			g.setColor(isEnabled() ? getForeground() : UIManager.getColor("CheckBox.disabledText"));
			g.fillRect(x + 3, y + size / 2 - 1, size - 6, 3);
		}
	}
}
