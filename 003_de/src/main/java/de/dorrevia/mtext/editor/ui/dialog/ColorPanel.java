/*
 * Shows a color swatch inside an etched frame, with a "..." button and a localized None button on
 * its east side. The color lives as the background of an inner panel, so setColor and getColor
 * write and read that background. Both buttons start hidden and are shown or hidden together by
 * set, and listeners attach straight to the buttons.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * A JPanel displaying a specific color.
 * <p>
 * The color panel is displayed with a button showing "..." and a "None"-Button (if activated). Action
 * listeners attached to the panel are notified if the button or the None-Button is pressed.
 * 
 */
class ColorPanel extends JPanel
{
	private static final String NONE_BUTTON_LABEL = "NoneButtonLabel";

	private static final long serialVersionUID = -5269020120514056185L;

	private final JPanel mColor;

	private final JButton mButton;

	private final JButton mNoneButton;

	private boolean mShowNoneButton;

	private JPanel mColorParent;

	private JPanel mButtonPanel;

	private final Localizator mLocalizator;

	ColorPanel()
	{
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

		setLayout(new BorderLayout());

		mColorParent = new JPanel();
		mColorParent.setBorder(new EtchedBorder());
		add(mColorParent, BorderLayout.CENTER);
		mColorParent.setLayout(new BorderLayout());

		// Its background is the displayed color; it also holds the button panel, so the buttons
		// sit on top of the color.
		mColor = new JPanel();
		mColor.setLayout(new BorderLayout());
		mColorParent.add(mColor, BorderLayout.CENTER);

		mButtonPanel = new JPanel();
		mButtonPanel.setLayout(new BorderLayout());
		mColor.add(mButtonPanel, BorderLayout.EAST);

		mButton = new JButton();
		mButton.setVisible(false);
		mButton.setText("...");
		mButtonPanel.add(mButton, BorderLayout.LINE_START);

		// Visibility is set true and then false, so the None button starts hidden like the "..."
		// button.
		mNoneButton = new JButton();
		mNoneButton.setVisible(true);
		mNoneButton.setText(mLocalizator.getString(NONE_BUTTON_LABEL));
		mNoneButton.setVisible(false);
		mNoneButton.setEnabled(true);
		mButtonPanel.add(mNoneButton, BorderLayout.LINE_END);

		// Adds one pixel of empty space above the panel.
		setBorder(new EmptyBorder(1, 0, 0, 0));
	}

	/**
	 * The first size applies to the framed swatch, the second to the whole panel.
	 */
	void setPrefferedSizes(Dimension button, Dimension panel)
	{
		mColorParent.setPreferredSize(button);
		setPreferredSize(panel);
	}

	/**
	 * The None button is shown whenever "..." is, whatever mShowNoneButton holds.
	 */
	void set(Color color, boolean buttonVisible)
	{
		mColor.setBackground(color);
		mButton.setVisible(buttonVisible);
		mNoneButton.setVisible(buttonVisible);
	}

	/**
	 * Keeps the current button visibility by reading it back from the "..." button.
	 */
	void setColor(Color color)
	{
		set(color, mButton.isVisible());
	}

	Color getColor()
	{
		return mColor.getBackground();
	}

	void addButtonActionListener(ActionListener l)
	{
		mButton.addActionListener(l);
	}

	void addNoneButtonActionListener(ActionListener l)
	{
		mNoneButton.addActionListener(l);
	}

	/**
	 * Ties the label to the "..." button, so the label's mnemonic moves focus there.
	 */
	void assignLabel(JLabel label)
	{
		label.setLabelFor(mButton);
	}

	/**
	 * The None button follows the enabled state only while mShowNoneButton is true; otherwise it
	 * is forced disabled. Changing mShowNoneButton later has no effect on the button until
	 * setEnabled runs again.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		mButton.setEnabled(enabled);
		if (mShowNoneButton)
		{
			mNoneButton.setEnabled(enabled);
		}
		else
		{
			mNoneButton.setEnabled(false);
		}
	}

	public void setShowNoneButton(boolean showNoneButton)
	{
		mShowNoneButton = showNoneButton;

	}
}
