package de.dorrevia.mtext.editor.ui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
 * Performs an action when the component it listens to is double clicked with the left button.
 */
public class DoubleClickListener extends MouseAdapter
{
	private final Action mAction;

	public DoubleClickListener(Action action)
	{
		mAction = action;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2 && javax.swing.SwingUtilities.isLeftMouseButton(e) && mAction.isEnabled())
		{
			mAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED,
					(String) mAction.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}
}
