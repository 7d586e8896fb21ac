package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Panel with "OK" and "Cancel" buttons.
 */
public class SwingOkCancelPanel extends JPanel implements DialogResources.OkCancelPanelStrings
{
	private static final long serialVersionUID = -1605428921964845099L;

	private JButton buttonOk = null;

	private JButton buttonCancel = null;

	private JPanel panelButtons = null;

	private Action actionOk = null;
	
	private Action actionCancel = null;

	private SwingLocalizator mLocalizator;
	
	/**
	 * Minimum panel width as a multiple of the Cancel button's preferred width. 0.0 disables it.
	 */
	private final double mPreferredWidth;

	public SwingOkCancelPanel()
	{
		this(0.0);
	}
	
	public SwingOkCancelPanel(double preferredWidth)
	{
		mPreferredWidth = preferredWidth; 
		// getPanelButtons (inside initialize) must create both buttons before initActions attaches
		// actions to them. The listener and state methods also rely on both buttons existing.
		initialize();
	}

	private void initialize()
	{
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

		setLayout(new BorderLayout());
		setSize(300, 26);
		// Buttons sit on the right edge.
		add(getPanelButtons(), BorderLayout.EAST);
		
		initActions();
	}

	/**
	 * Runs for the Escape binding from setupDefaultButton. A click on the button already notifies
	 * the button's listeners itself, so that case returns to avoid firing them twice.
	 */
	private void fireCancelClicked(ActionEvent e)
	{
		if (!isCancelEnabled() || (e.getSource() instanceof JButton))
		{
			return;
		}
		ActionListener[] listeners = buttonCancel.getActionListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			// The action itself is among the button's listeners; calling it again would re-enter
			// this method.
			if (!actionCancel.equals(listeners[i]))
			{
				listeners[i].actionPerformed(e);
			}
		}
	}
	
	private void initActions()
	{
		actionOk = new AbstractAction()
		{
			private static final long serialVersionUID = -7875725274396485596L;

			public void actionPerformed(ActionEvent e)
			{
			}
		};
		mLocalizator.setupAction("OkCancelPanelac_BUTTON_OK", actionOk);
		// Attaching the action binds the button to it, so the action's localized properties apply
		// to the button.
		buttonOk.setAction(actionOk);
		
		actionCancel = new AbstractAction()
		{
			private static final long serialVersionUID = 7277723450000384022L;

			public void actionPerformed(ActionEvent e)
			{
				fireCancelClicked(e);
			}
		};
		mLocalizator.setupAction("OkCancelPanelac_BUTTON_CANCEL", actionCancel);
		buttonCancel.setAction(actionCancel);
		
	}

	/**
	 * Returns the OK-Button.
	 * @return the OK-button.
	 */
	private JButton getButtonOk()
	{
		if (buttonOk == null)
		{
			buttonOk = new JButton();
			buttonOk.setText("--OK");
		}
		return buttonOk;
	}

	/**
	 * Returns the "Cancel"-button.
	 * @return the "Cancel"-button.
	 */
	private JButton getButtonCancel()
	{
		if (buttonCancel == null)
		{
			buttonCancel = new JButton();
			buttonCancel.setText("--Cancel");
		}
		return buttonCancel;
	}

	/**
	 * Returns the panel with the ok and cancel buttons.
	 * @return the panel with ok and cancel buttons.
	 */
	private JPanel getPanelButtons()
	{
		if (panelButtons == null)
		{
			// Zero columns with one row: the grid adds a column per button and makes both buttons
			// the same width, 4 px apart.
			GridLayout gridLayout = new GridLayout(1, 0);
			gridLayout.setHgap(4);
			gridLayout.setVgap(0);
			panelButtons = new JPanel();
			panelButtons.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 8));
			panelButtons.setLayout(gridLayout);
			panelButtons.add(getButtonOk());
			panelButtons.add(getButtonCancel());
		}
		return panelButtons;
	}

	public void addOkListener(ActionListener listener)
	{
		buttonOk.addActionListener(listener);
	}

	public void addCancelListener(ActionListener listener)
	{
		buttonCancel.addActionListener(listener);
	}

	/**
	 * Sets the button texts using multiplatform localization.
	 * @param localizator Used localizator.
	 * @param idOk String-ID for the text for "OK"-Button.
	 * @param idCancel String-ID for the text for "Cancel"-Button.
	 */
	void setButtonsText(SwingLocalizator localizator, String idOk, String idCancel)
	{
		localizator.setupButtonText(idOk, buttonOk);
		localizator.setupButtonText(idCancel, buttonCancel);
	}

	/**
	 * Returns the current "OK"-button state.
	 * @return <code>true</code> if the "OK"-button is enabled, else <code>false</code>.
	 */
	public boolean isOkEnabled()
	{
		return buttonOk.isEnabled();
	}

	/**
	 * Sets the new "OK"-button state.
	 * @param value <code>true</code> means enable the button, <code>false</code> means
	 * disable the button.
	 */
	public void setOkEnabled(boolean value)
	{
		// Action and button are kept in the same state. The action also drives the Escape binding
		// for Cancel.
		actionOk.setEnabled(value);
		buttonOk.setEnabled(value);
	}

	/**
	 * Returns the current "Cancel"-button state.
	 * @return <code>true</code> if the "Cancel"-button is enabled, else <code>false</code>.
	 */
	boolean isCancelEnabled()
	{
		return buttonCancel.isEnabled();
	}

	/**
	 * Sets the new "Cancel"-button state.
	 * @param value <code>true</code> means enable the button, <code>false</code> means
	 * disable the button.
	 */
	void setCancelEnabled(boolean value)
	{
		actionCancel.setEnabled(value);
		buttonCancel.setEnabled(value);
	}

	/**
	 * Sets the visibility of the "OK"-button.
	 * @param value <code>true</code>: The "OK"-button will be visible.
	 * <code>false</code>: The "OK"-button will be hidden.
	 */
	void setOkVisible(boolean value)
	{
		buttonOk.setVisible(value);
	}

	/**
	 * Returns the visibility of the "OK"-button.
	 * @return The current visibility of the "OK"-button.
	 */
	boolean isOkVisible()
	{
		return buttonOk.isVisible();
	}

	/**
	 * Sets the visibility of the "Cancel"-button.
	 * @param value <code>true</code>: The "Cancel"-button will be visible.
	 * <code>false</code>: The "Cancel"-button will be hidden.
	 */
	void setCancelVisible(boolean value)
	{
		buttonCancel.setVisible(value);
	}

	/**
	 * Returns the visibility of the "Cancel"-button.
	 * @return The current visibility of the "Cancel"-button.
	 */
	boolean isCancelVisible()
	{
		return buttonCancel.isVisible();
	}

	/**
	 * Sets the correct default button that will be activated if the user
	 * presses the <Return>-key.
	 * @param rootPane The <code>JRootPane</code> which is used by this
	 * panel.
	 */
	void setupDefaultButton(JRootPane rootPane)
	{
		rootPane.setDefaultButton(isOkVisible() ? getButtonOk() : getButtonCancel());
		
		ActionMap actionMap = rootPane.getActionMap();
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		inputMap.put(escapeKey, CANCEL_ACTION_NAME);
		actionMap.put(CANCEL_ACTION_NAME, actionCancel);
		
	}

	/**
	 * Requests the focus for the "OK"-button.
	 */
	void requestOkFocus()
	{
		if (buttonOk != null)
		{
			buttonOk.requestFocus();
		}
	}

	/**
	 * Requests the focus for the "Cancel"-button.
	 */
	void requestCancelFocus() {
		if (buttonCancel != null)
		{
			buttonCancel.requestFocus();
		}
	}

	/**
	 * Returns the recommended panel size.
	 * @return The recommended panel size.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// For example, with a factor of 2.5 and an 80 px Cancel button, the width becomes at least
		// 200. The height is never changed, and the width is never reduced.
		Dimension result = super.getPreferredSize();
		if (result == null)
		{
			return result;
		}
		int minWidth = 0;
		if (buttonCancel != null)
		{
			Dimension buttonSize = buttonCancel.getPreferredSize();
			if (buttonSize != null)
			{
				minWidth = (int) (mPreferredWidth * buttonSize.width);
			}
		}
		if (minWidth > result.width)
		{
			return new Dimension(minWidth, result.height);
		}
		return result;
	}
	
	Action getActionOk()
	{
		return actionOk;
	}
	
	Action getActionCancel()
	{
		return actionCancel;
	}
	
	private final static String CANCEL_ACTION_NAME = "SwingOkCancelPanel.CANCEL_BUTTON";

}
