/*
 * Puts every AbstractButton added through any add overload into one ButtonGroup, so radio buttons
 * are mutually exclusive. The Up and Down arrows, bound while focus is anywhere inside the panel,
 * move the selection through the buttons in the order they were added and wrap around at either
 * end. Index-based selection follows the group's enumeration order. setSelectedIndex also focuses
 * the button and calls its action listeners, so keyboard moves act like clicks.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SwingRadioPanel extends JPanel {

	public SwingRadioPanel() {
		init();
	}

	public SwingRadioPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		init();
	}

	public SwingRadioPanel(LayoutManager layout) {
		super(layout);
		init();
	}

	public SwingRadioPanel(LayoutManager layout,
			boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		init();
	}

	private void addButton(AbstractButton button) {
		mButtonGroup.add(button);
	}

	/**
	 * Each add overload sends buttons to the group before adding them to the container; other
	 * components pass straight through.
	 */
	public Component add(Component comp, int index) {
		if (comp instanceof AbstractButton) {
			addButton((AbstractButton)comp);
		}
		return super.add(comp, index);
	}

	public void add(Component comp, Object constraints, int index) {
		if (comp instanceof AbstractButton) {
			addButton((AbstractButton)comp);
		}
		super.add(comp, constraints, index);
	}

	public void add(Component comp, Object constraints) {
		if (comp instanceof AbstractButton) {
			addButton((AbstractButton)comp);
		}
		super.add(comp, constraints);
	}

	public Component add(Component comp) {
		if (comp instanceof AbstractButton) {
			addButton((AbstractButton)comp);
		}
		return super.add(comp);
	}

	public Component add(String name, Component comp) {
		if (comp instanceof AbstractButton) {
			addButton((AbstractButton)comp);
		}
		return super.add(name, comp);
	}

	private void init() {
		registerActionKey(this, KeyEvent.VK_DOWN, createSelectNextAction());
		registerActionKey(this, KeyEvent.VK_UP, createSelectPreviousAction());
	}

	/**
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the arrows work while a child button holds focus;
	 * the action's NAME is used as the key linking the input map to the action map.
	 */
	private void registerActionKey(JComponent component, int keyCode,
			Action action) {
		String actionName = (String)action.getValue(Action.NAME);
		component.getActionMap().put(actionName, action);
		KeyStroke key = KeyStroke.getKeyStroke(keyCode, 0);
		component.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key,actionName);
	}

	private Action createSelectNextAction() {
		Action result = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int count = getButtonCount();
				if (count == 0) {
					return;
				}
				// With three buttons, index 2 wraps to 0, and with none selected, -1 + 1 gives 0.
				int idx = getSelectedIndex() + 1;
				if (idx >= count) {
					idx = 0;
				}
				setSelectedIndex(idx);
			}

			private static final long serialVersionUID = -6803171042008309331L;
		};
		result.putValue(Action.NAME, "selectNextButton");
		return result;
	}

	private Action createSelectPreviousAction() {
		Action result = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int count = getButtonCount();
				if (count == 0) {
					return;
				}
				// With none selected, -1 - 1 is negative and jumps to the last button; from index
				// 0 it also wraps to the last button.
				int idx = getSelectedIndex() - 1;
				if (idx < 0) {
					idx = count - 1;
				}
				setSelectedIndex(idx);
			}

			private static final long serialVersionUID = -5367605580619147428L;
		};
		result.putValue(Action.NAME, "selectPreviousButton");
		return result;
	}

	int getButtonCount() {
		return mButtonGroup.getButtonCount();
	}

	/**
	 * Position of the selected button in group order, or -1 when none is selected.
	 */
	int getSelectedIndex() {
		Enumeration en = mButtonGroup.getElements();
		int idx = 0;
		while(en.hasMoreElements()) {
			AbstractButton btn = (AbstractButton)en.nextElement();
			if (btn.isSelected()) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	Enumeration<AbstractButton> getButtons() {
		return mButtonGroup.getElements();
	}

	/**
	 * An index outside the group does nothing. Because setSelected fires no ActionEvent, listeners
	 * are called directly with an event whose source is this panel. Its modifiers are copied from
	 * the current input or action event, so a listener can see keys such as Shift held during the
	 * arrow press.
	 */
	void setSelectedIndex(int index) {
		Enumeration en = mButtonGroup.getElements();
		int idx = 0;
		while(en.hasMoreElements()) {
			AbstractButton btn = (AbstractButton)en.nextElement();
			if (idx == index) {
				btn.setSelected(true);
				btn.requestFocusInWindow();
				ActionListener[] listeners = btn.getActionListeners();
				int modifiers = 0;
		        AWTEvent currentEvent = EventQueue.getCurrentEvent();
		        if (currentEvent instanceof InputEvent) {
				    modifiers = ((InputEvent)currentEvent).getModifiers();
		        } else if (currentEvent instanceof ActionEvent) {
		        	modifiers = ((ActionEvent) currentEvent).getModifiers();
		        }
				ActionEvent evt = new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED,
				        btn.getActionCommand(),
				        EventQueue.getMostRecentEventTime(),
		                modifiers);
				for (int i = 0; i < listeners.length; i++) {
					listeners[i].actionPerformed(evt);
				}
				return;
			}
			idx++;
		}
	}

	/**
	 * Model of the selected button as kept by the ButtonGroup, or null when none is selected.
	 */
	ButtonModel getSelection() {
		return mButtonGroup.getSelection();
	}

	private final ButtonGroup mButtonGroup = new ButtonGroup();

	private static final long serialVersionUID = -4481935104479542851L;

}
