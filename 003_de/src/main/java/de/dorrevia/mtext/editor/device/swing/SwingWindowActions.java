/*
 * Binds the Escape key, on key press and with no modifiers, in the given component's
 * WHEN_IN_FOCUSED_WINDOW input map to one action that clicks whichever cancel widget is currently
 * set. The widget can be replaced or cleared at any time through the accessors without touching
 * the key binding again.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IClickableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SwingWindowActions {

	/**
	 * The single action created by install; its mWidget field is the stored cancel widget that the
	 * accessors read and write.
	 */
	ClickAction mCancelWidgetAction;

	public SwingWindowActions(JComponent component) {
		install(component);
	}

	private static class ClickAction extends AbstractAction {
		private static final long serialVersionUID = 5446600068171584655L;
		IClickableWidget mWidget;

		ClickAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			// With no cancel widget set, Escape reaches this action and does nothing.
			if (mWidget != null) {
				mWidget.click();
			}
		}
	}

	private static final String CANCEL_ACTION_NAME = "CANCEL_BUTTON";

	private void install(JComponent component) {
		mCancelWidgetAction = new ClickAction(CANCEL_ACTION_NAME);

		ActionMap actionMap = component.getActionMap();
		InputMap inputMap = component
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		actionMap.put(CANCEL_ACTION_NAME, mCancelWidgetAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				CANCEL_ACTION_NAME);
	}

	IClickableWidget getCancelWidget() {
		return mCancelWidgetAction.mWidget;
	}

	void setCancelWidget(IClickableWidget value) {
		mCancelWidgetAction.mWidget = value;
	}
}
