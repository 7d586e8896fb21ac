/*
 * Builds Swing color chooser dialogs, choosing the dialog class from the workbench flag and the
 * owner window from the parent. The two shorter newDialog overloads fill in the parent or
 * workbench mode given to the constructor and delegate to the three-argument form.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.ui.Localizator;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Helper class for opening color chooser dialogs.
 */
public class ColorDialogFactory
{
	private boolean mWorkbenchMode;
	private IComposite mParent;
	private DialogConfiguration mDialogConfiguration;
	private Localizator mLocalizator;

	public ColorDialogFactory(IComposite parent, boolean workbenchMode, DialogConfiguration dialogConfiguration,
			Localizator localizator)
	{
		mWorkbenchMode = workbenchMode;
		mDialogConfiguration = dialogConfiguration;
		mParent = parent;
		mLocalizator = localizator;

	}

	public IColorDialog newDialog(Color color)
	{
		// use same IComposite as specified in ctor
		return newDialog(mParent, color, mWorkbenchMode);
	}

	public IColorDialog newDialog(IComposite parent, Color color)
	{
		// use same workbenchMode as specified in ctor
		return newDialog(parent, color, mWorkbenchMode);
	}

	/**
	 * A SwingDialog parent supplies its JDialog as owner, an IFrame supplies its Frame, and any
	 * other parent, null included, gives no owner. Workbench mode builds
	 * SwingColorChooserWorkbenchDialog with the editor Color and the localizator; otherwise
	 * SwingColorChooserDialog gets the AWT color.
	 */
	public IColorDialog newDialog(IComposite parent, Color color, boolean workbenchMode)
	{
		// Only the non-workbench dialogs use this AWT color; the workbench dialogs take the editor
		// color.
		java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(color);
		// The title is looked up by key through the localizator given to the constructor.
		String title = mLocalizator.getString("ColorDialogCOLOR_DIALOG_TITLE");
		if (parent instanceof SwingDialog)
		{
			JDialog dialog = ((SwingDialog) parent).getDialog();
			if (workbenchMode)
				return new SwingColorChooserWorkbenchDialog(dialog, mDialogConfiguration, color, title, mLocalizator);

			return new SwingColorChooserDialog(title, awtColor, dialog, mDialogConfiguration);
		}
		else if (parent instanceof IFrame)
		{
			Frame frame = ((IFrame) parent).getFrame();
			if (workbenchMode)
				return new SwingColorChooserWorkbenchDialog(frame, mDialogConfiguration, color, title, mLocalizator);

			return new SwingColorChooserDialog(title, awtColor, frame, mDialogConfiguration);
		}
		else
		{
			// The null is cast to Frame so the call resolves to the Frame-owner constructor rather
			// than the JDialog one.
			if (workbenchMode)
				return new SwingColorChooserWorkbenchDialog((Frame) null, mDialogConfiguration, color, title, mLocalizator);

			return new SwingColorChooserDialog(title, awtColor, null, mDialogConfiguration);
		}
	}
}
