package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

/**
 * The plain Swing color chooser (JColorChooser) as a modal color dialog.
 */
public class SwingColorChooserDialog implements IColorDialog
{
	private final String mTitle;
	private final java.awt.Color mInitialColor;
	private final Component mParent;
	private final DialogConfiguration mConfiguration;
	private java.awt.Color mColor;

	/**
	 * @param title the dialog title
	 * @param color the color selected at the start, may be null
	 * @param parent the component the dialog is placed over, may be null
	 * @param configuration the dialog fonts, may be null
	 */
	public SwingColorChooserDialog(String title, java.awt.Color color, Component parent, DialogConfiguration configuration)
	{
		mTitle = title;
		mInitialColor = color;
		mParent = parent;
		mConfiguration = configuration;
	}

	/**
	 * Shows the dialog and blocks until it is closed. The chosen color is kept only when the user
	 * confirms; otherwise getColor returns null.
	 */
	public void show()
	{
		mColor = null;
		final JColorChooser chooser = new JColorChooser(mInitialColor != null ? mInitialColor : java.awt.Color.WHITE);
		JDialog dialog = JColorChooser.createDialog(mParent, mTitle, true, chooser, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mColor = chooser.getColor();
			}
		}, null);
		SwingUIDialog.configure(dialog, mConfiguration);
		dialog.setVisible(true);
		dialog.dispose();
	}

	public int execute()
	{
		show();
		return mColor != null ? RESULT_OK : RESULT_CANCEL;
	}

	public de.dorrevia.mtext.editor.device.Color getColor()
	{
		return mColor == null ? null : SwingDeviceUtil.awtColorToColor(mColor);
	}

	public java.awt.Color getAwtColor()
	{
		return mColor;
	}
}
