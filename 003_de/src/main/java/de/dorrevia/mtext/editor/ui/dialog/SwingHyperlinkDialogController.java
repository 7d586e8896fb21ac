/*
 * Wraps a SwingHyperlinkDialog and turns the user's choice into a result code. The constructor
 * picks the dialog's owner from the parent's type, then init sets the title, disables OK, wires
 * the OK and Cancel buttons and clears the fields. OK and Cancel both only store a code and hide
 * the dialog, and the window close box counts as Cancel. execute shows the dialog modally and
 * returns the stored code once it is hidden; the hyperlink is read afterwards through
 * getHyperlink.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.Hyperlink;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * Controller for SwingHyperlinkDialog.
 */
public class SwingHyperlinkDialogController implements IHyperlinkDialog,
	DialogResources.HyperlinkDialogStrings
{
	private SwingHyperlinkDialog mDialog;

	private SwingLocalizator mLocalizator;

	private final OptionStorage mOptionStorage;

	/**
	 * Cancel code, kept as the default so that execute returns 128 unless OK was pressed.
	 */
	private int mResult = 128;

	SwingHyperlinkDialogController(IComposite parent,
								   DialogConfiguration configuration,
								   OptionStorage optionStorage,
								   final IHelpSystemProvider helpSystem,
								   List<Bookmark> documentBookmarks)
	{
		// A SwingDialog parent makes the dialog owned by that dialog, an IFrame parent by its
		// frame; any other parent, including null, leaves it without an owner.
		if (parent instanceof SwingDialog)
		{
			mDialog = new SwingHyperlinkDialog(((SwingDialog) parent).getDialog(), configuration, helpSystem,
					documentBookmarks);
		}
		else if (parent instanceof IFrame)
		{
			mDialog = new SwingHyperlinkDialog(((IFrame) parent).getFrame(), configuration, helpSystem,
					documentBookmarks);
		}
		else
		{
			mDialog = new SwingHyperlinkDialog((Frame) null, configuration, helpSystem, documentBookmarks);
		}
		mOptionStorage = optionStorage;

		init();
	}

	SwingHyperlinkDialogController(IComposite parent, DialogConfiguration configuration,
								   OptionStorage optionStorage, final IHelpSystemProvider helpSystem,
								   List<Bookmark> documentBookmarks, Hyperlink hyperlink)
	{
		this(parent, configuration, optionStorage, helpSystem, documentBookmarks);

		init();
		// Must come after init, because init clears all fields and would otherwise wipe the
		// hyperlink just set.
		mDialog.setHyperlink(hyperlink);
	}

	private void init()
	{
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

		mDialog.setTitle(mLocalizator.getString("HyperlinkDialogHYPERLINK_CAPTION"));
		mDialog.pack();
		// OK starts disabled, so a fresh dialog cannot be confirmed before something enables it.
		mDialog.getPanelButtons().setOkEnabled(false);
		setupOkCancelPanel();
		clearAllFields();

		// Closing the window by its close box is treated exactly like Cancel, so mResult goes back
		// to 128.
		mDialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				performCancelClicked();
			}
		});
	}

	private void clearAllFields()
	{
		mDialog.clearAllFields();
	}

	private void setupOkCancelPanel()
	{
		mDialog.panelButtons.addOkListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				performOkClicked();
			}
		});

		mDialog.panelButtons.addCancelListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				performCancelClicked();
			}
		});
	}

	private void performOkClicked()
	{
		mResult = 1;
		// Hiding ends the modal setVisible call in execute, which then returns the code set just
		// before.
		mDialog.hide();
	}

	private void performCancelClicked()
	{
		mResult = 128;
		mDialog.hide();
	}

	public int execute()
	{
		mDialog.setModal(true);
		// On a modal dialog this call blocks until hide is called from an OK or Cancel handler, so
		// mResult is read only after the user has chosen.
		mDialog.setVisible(true);
		return mResult;
	}

	/**
	 * Returns the hyperlink.
	 * @return the hyperlink.
	 */
	public Hyperlink getHyperlink()
	{
		return mDialog.getHyperlink();
	}

	/**
	 * Sets the hyperlink.
	 * @param hyperlink
	 */
	public void setHyperlink(Hyperlink hyperlink)
	{
		mDialog.setHyperlink(hyperlink);
	}

}
