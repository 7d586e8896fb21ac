/*
 * Shows a modal Swing dialog that steps through error messages, which a subclass supplies through
 * getErrorCount and getErrorMessage. The constructors call initialize, which builds every widget
 * through lazy getters and then centres the dialog on its owner. valuesChanged, showError and
 * setErrorTitle use labels created during that build, so they only work after construction. mIndex
 * records which error is shown. Each showError call refreshes the message text, the "n / total"
 * counter under the icon and whether Previous and Next are enabled. Escape and the Close button
 * share one action, which hides the dialog.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

abstract class SwingErrorDialog extends SwingUIDialog
{
	final SwingLocalizator mLocalizator;
	
	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;
	private JPanel panelBottom = null;
	private JPanel panelNextClose = null;
	private JButton buttonNext = null;
	private JButton buttonClose = null;
	private JPanel panelNoMore = null;
	private JCheckBox buttonNoMore = null;
	private JPanel panelInfo = null;
	private JButton buttonPrevious = null;
	private JTextArea labelErrorInfo = null;
	private JLabel labelErrorIcon = null;
	private JLabel labelErrorCaption = null;
	private Action actionPrevious = null;
	private Action actionNext = null;

	/**
	 * A value of -1 means no error is selected; valuesChanged sets it when the subclass reports
	 * zero errors.
	 */
	private int mIndex = -1;
	
	SwingErrorDialog(Dialog owner, DialogConfiguration configuration, SwingLocalizator localizator) throws HeadlessException
	{
		super(owner, configuration);
		// Must be assigned before initialize, because the widget getters fetch their texts and the
		// icon through it.
		mLocalizator = localizator;
		initialize();
		setLocationRelativeTo(owner);
	}

	SwingErrorDialog(Frame owner, DialogConfiguration configuration, SwingLocalizator localizator) throws HeadlessException
	{
		super(owner, configuration);
		mLocalizator = localizator;
		initialize();
		setLocationRelativeTo(owner);
	}

	/**
	 * Puts the Previous/Next/Close row at the right and the "show no more" check box at the left
	 * of the bottom strip.
	 */
	private JPanel getPanelBottom()
	{
		if (panelBottom == null) 
		{
			panelBottom = new JPanel();
			panelBottom.setLayout(new BorderLayout());
			panelBottom.add(getPanelNextClose(), java.awt.BorderLayout.EAST);
			panelBottom.add(getPanelNoMore(), java.awt.BorderLayout.WEST);
		}
		return panelBottom;
	}

	void initialize()
	{
		setContentPane(getJContentPane());
		applyDialogConfiguration();
		pack();
		setModal(true);
		
		// actionClose is non-null here only because getJContentPane has already built the Close
		// button through getActionClose. Reading it before setContentPane would throw a
		// NullPointerException.
		String closeName = (String)actionClose.getValue(Action.NAME);
		getRootPane().getActionMap().put(closeName, actionClose);
		// WHEN_IN_FOCUSED_WINDOW makes Escape run the close action whichever child component has
		// focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), closeName);
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getPanelBottom(), java.awt.BorderLayout.SOUTH);
			jContentPane.add(getPanelInfo(), java.awt.BorderLayout.CENTER);
		}
		return jContentPane;
	}

	private JPanel getPanelNextClose()
	{
		if (panelNextClose == null)
		{
			// A single-row GridLayout gives Previous, Next and Close cells of equal width.
			GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(1);
			panelNextClose = new JPanel();
			panelNextClose.setLayout(gridLayout);
			panelNextClose.add(getButtonPrevious(), null);
			panelNextClose.add(getButtonNext(), null);
			panelNextClose.add(getButtonClose(), null);
		}
		return panelNextClose;
	}

	private JButton getButtonNext()
	{
		if (buttonNext == null)
		{
			buttonNext = new JButton();
			buttonNext.setAction(getActionNext());
		}
		return buttonNext;
	}

	private JButton getButtonClose()
	{
		if (buttonClose == null)
		{
			buttonClose = new JButton();
			buttonClose.setAction(getActionClose());
		}
		return buttonClose;
	}

	private JPanel getPanelNoMore()
	{
		if (panelNoMore == null)
		{
			GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(1);
			panelNoMore = new JPanel();
			panelNoMore.setLayout(gridLayout);
			panelNoMore.add(getButtonNoMore(), null);
		}
		return panelNoMore;
	}

	private JCheckBox getButtonNoMore()
	{
		if (buttonNoMore == null)
		{
			buttonNoMore = new JCheckBox();
			mLocalizator.setupButtonText("ErrorsDialogSHOW_NO_MORE", buttonNoMore);
			// Leaves 4 pixels on the left and 16 on the right, which keeps the check box apart
			// from the buttons.
			buttonNoMore.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 16));
		}
		return buttonNoMore;
	}

	private Action getActionPrevious()
	{
		if (actionPrevious == null)
		{
			actionPrevious = new AbstractAction()
			{
				private static final long serialVersionUID = -8565778892550506113L;

				public void actionPerformed(ActionEvent e)
				{
					// Stops at the first entry, so pressing Previous at index 0 does nothing.
					if (mIndex > 0)
						showError(mIndex - 1);
				}
			};
			mLocalizator.setupAction("ErrorsDialogac_PREVIOUS", actionPrevious);
		}
		return actionPrevious;
	}
	
	abstract int getErrorCount();
	abstract String getErrorMessage(int index);
	
	/**
	 * Resets navigation to the start. With 3 errors it shows index 0, so the counter reads "1 /
	 * 3", Previous is disabled and Next is enabled. With none it calls showError(-1), so
	 * getErrorMessage receives -1.
	 */
	void valuesChanged(String title)
	{
		setErrorTitle(title);
		int count = getErrorCount();
		if (count > 0)
			showError(0);
		else
			showError(-1);
	}
	
	void setErrorTitle(String title)
	{
		labelErrorCaption.setText(title);
	}
	
	String getErrorTitle()
	{
		return labelErrorCaption.getText();
	}

	private Action getActionNext()
	{
		if (actionNext == null)
		{
			actionNext = new AbstractAction()
			{
				private static final long serialVersionUID = 7940251766425784176L;

				public void actionPerformed(ActionEvent e)
				{
					// The upper bound is count - 1. With 3 errors and index 2, 2 < 2 is false and
					// the index stays put.
					if (mIndex < getErrorCount() - 1)
						showError(mIndex + 1);
				}
			};
			mLocalizator.setupAction("ErrorsDialogac_NEXT", actionNext);
		}
		return actionNext;
	}
	
	/**
	 * Declared as an AbstractAction and read directly in initialize, not through its getter.
	 */
	private AbstractAction actionClose;

	private Action getActionClose()
	{
		if (actionClose == null)
		{
			actionClose = new AbstractAction()
			{
				private static final long serialVersionUID = 6074813750393223689L;

				public void actionPerformed(ActionEvent e)
				{
					hide();
				}
			};
			// The accelerator value does not bind a key on a button by itself; initialize installs
			// the Escape mapping in the root pane.
			actionClose.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
			mLocalizator.setupAction("ErrorsDialogac_CLOSE", actionClose);
		}
		return actionClose;
	}
	
	/**
	 * With zero errors both actions end up disabled, whatever mIndex holds.
	 */
	private void updateActions()
	{
		int errorCount = getErrorCount();
		updateErrorCounter();
		actionPrevious.setEnabled(errorCount > 0 && mIndex > 0);
		actionNext.setEnabled(errorCount > 0 && mIndex < errorCount - 1);
	}
	
	private void updateErrorCounter()
	{
		int errorCount = getErrorCount();
		// With no errors or no selection the label is left unchanged rather than cleared.
		if (errorCount > 0 && mIndex >= 0)
		{
			// The counter is 1-based: index 0 of 3 errors gives "1 / 3".
			String counter = String.format("%d / %d", mIndex + 1, errorCount);
			labelErrorIcon.setText(counter);
		}
	}

	private JPanel getPanelInfo()
	{
		if (panelInfo == null)
		{
			labelErrorCaption = new JLabel();
			labelErrorCaption.setBorder(BorderFactory.createEmptyBorder(8, 4, 3, 3));
			Font f = labelErrorCaption.getFont();
			// Bold, never smaller than 11 points; the counter label below reuses this font.
			labelErrorCaption.setFont(new Font(f.getName(), Font.BOLD, Math.max(f.getSize(), 11)));

			labelErrorIcon = new JLabel();
			labelErrorIcon.setText("");
			Icon icon = mLocalizator.getIcon("ErrorsDialogERROR_icon");
			if (icon != null)
				labelErrorIcon.setIcon(icon);
			// Places the counter text centred below the icon.
			labelErrorIcon.setVerticalTextPosition(SwingConstants.BOTTOM);
			labelErrorIcon.setHorizontalTextPosition(SwingConstants.CENTER);
			labelErrorIcon.setFont(labelErrorCaption.getFont());
			labelErrorIcon.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			labelErrorIcon.setVerticalAlignment(SwingConstants.TOP);

			panelInfo = new JPanel();
			panelInfo.setLayout(new BorderLayout());
			panelInfo.add(labelErrorCaption, java.awt.BorderLayout.NORTH);
			panelInfo.add(getLabelErrorInfo(), java.awt.BorderLayout.CENTER);
			panelInfo.add(labelErrorIcon, java.awt.BorderLayout.WEST);
		}
		return panelInfo;
	}

	private JButton getButtonPrevious()
	{
		if (buttonPrevious == null)
		{
			buttonPrevious = new JButton();
			buttonPrevious.setAction(getActionPrevious());
		}
		return buttonPrevious;
	}
	
	private JTextArea getLabelErrorInfo()
	{
		if (labelErrorInfo == null)
		{
			labelErrorInfo = new JTextArea();
			labelErrorInfo.setBorder(BorderFactory.createEmptyBorder(8, 8, 3, 3));
			labelErrorInfo.setLineWrap(true);
			labelErrorInfo.setWrapStyleWord(true);
			// Gives the read-only, wrapping text area the look of a label while still wrapping
			// long messages at word boundaries.
			labelErrorInfo.setBackground(SystemColor.control);

			Font f = labelErrorInfo.getFont();
			labelErrorInfo.setFont(new Font(f.getName(), Font.PLAIN, Math.max(f.getSize() + 1, 12)));
			labelErrorInfo.setEditable(false);
			// The fixed preferred size decides how large pack makes the dialog; longer messages
			// wrap within the 320-pixel width.
			labelErrorInfo.setPreferredSize(new Dimension(320, 210));
		}
		return labelErrorInfo;
	}
	
	void showError(int index)
	{
		// The message is fetched before mIndex changes, so an exception from the subclass leaves
		// the old index in place. updateActions then reads the new index.
		String message = getErrorMessage(index);
		mIndex = index;
		labelErrorInfo.setText(message);
		updateActions();
	}

	void setShowNoMoreErrors(boolean value)
	{
		getButtonNoMore().setSelected(value);
	}
	
	public boolean isShowNoMoreErrors()
	{
		return getButtonNoMore().isSelected();
	}
	
	void setButtonNoMoreVisible(boolean value)
	{
		getButtonNoMore().setVisible(value);
	}
	
	boolean isButtonNoMoreVisible()
	{
		return getButtonNoMore().isVisible();
	}}
