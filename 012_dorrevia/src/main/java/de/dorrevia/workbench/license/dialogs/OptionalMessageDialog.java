package de.dorrevia.workbench.license.dialogs;

import de.dorrevia.workbench.license.LicensePlugin;
import de.dorrevia.workbench.license.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>Message dialog whose message may hold links (<code>&lt;a&gt;url&lt;/a&gt;</code>, opened in the
 * system browser) and that, for a given id, offers a "do not show again" check box.</p>
 * <p>A dialog whose box was ticked is not shown again for the same id. Without an id the dialog is
 * always shown and has no check box.</p>
 */
public class OptionalMessageDialog extends MessageDialog
{
	/** Returned by open when the dialog was not shown. */
	public static final int NOT_SHOWN = -1;

	private static final String HIDE_PREFERENCE_PREFIX = "OptionalMessageDialog.hide.";

	private final String mId;

	private final String mCheckboxText;

	private Button mHideButton;

	private OptionalMessageDialog(String aId, Shell aParent, String aTitle, Image aTitleImage, String aMessage, int aDialogType,
		String[] aButtonLabels, int aDefaultButtonIndex, String aCheckboxText)
	{
		super(aParent, aTitle, aTitleImage, aMessage, aDialogType, aButtonLabels, aDefaultButtonIndex);
		mId = aId;
		mCheckboxText = aCheckboxText == null ? Messages.getString("OptionalMessageDialog.DoNotShowAgain") : aCheckboxText;
	}

	public static int open(String aId, Shell aParent, String aTitle, Image aTitleImage, String aMessage, int aDialogType,
		String[] aButtonLabels, int aDefaultButtonIndex)
	{
		return open(aId, aParent, aTitle, aTitleImage, aMessage, aDialogType, aButtonLabels, aDefaultButtonIndex, null);
	}

	/**
	 * @param aId the id under which "do not show again" is remembered, or <code>null</code>.
	 * @param aCheckboxText the text of the check box, or <code>null</code> for the default text.
	 * @return the index of the pressed button, or {@link #NOT_SHOWN}.
	 */
	public static int open(String aId, Shell aParent, String aTitle, Image aTitleImage, String aMessage, int aDialogType,
		String[] aButtonLabels, int aDefaultButtonIndex, String aCheckboxText)
	{
		if(aId != null && getPreferenceStore().getBoolean(HIDE_PREFERENCE_PREFIX + aId))
		{
			return NOT_SHOWN;
		}
		return new OptionalMessageDialog(aId, aParent, aTitle, aTitleImage, aMessage, aDialogType, aButtonLabels,
			aDefaultButtonIndex, aCheckboxText).open();
	}

	private static IPreferenceStore getPreferenceStore()
	{
		return LicensePlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Shows the message as a link text, so that its <code>&lt;a&gt;</code> parts can be clicked.
	 */
	@Override
	protected Control createMessageArea(Composite aComposite)
	{
		String lMessage = message;
		// Without a message the super class creates only the image.
		message = null;
		super.createMessageArea(aComposite);
		message = lMessage;
		Link lLink = new Link(aComposite, getMessageLabelStyle());
		lLink.setText(lMessage);
		lLink.addListener(SWT.Selection, aEvent -> Program.launch(aEvent.text));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
			.hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT).applyTo(lLink);
		return aComposite;
	}

	@Override
	protected Control createCustomArea(Composite aParent)
	{
		if(mId == null)
		{
			return null;
		}
		mHideButton = new Button(aParent, SWT.CHECK);
		mHideButton.setText(mCheckboxText);
		return mHideButton;
	}

	@Override
	protected void buttonPressed(int aButtonId)
	{
		if(mHideButton != null)
		{
			getPreferenceStore().setValue(HIDE_PREFERENCE_PREFIX + mId, mHideButton.getSelection());
		}
		super.buttonPressed(aButtonId);
	}
}
