/*
 * Selection status dialog with a status line made of an icon and a wrapping message label.
 * updateStatus always records the status but touches widgets only once createStatusLine has built
 * them. create replays the recorded status afterwards, so a status set before the dialog opens
 * still appears. Subclasses decide where the line goes by calling createStatusLine.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public abstract class StatusLineDialog extends SelectionStatusDialog
{
	private Label mStatusLabel;
	/**
	 * Latest status passed to updateStatus, kept even while no widgets exist.
	 */
	private IStatus mLastStatus;
	private Label mStatusImage;
	private Composite mStatusComposite;

	public StatusLineDialog(Shell parent)
	{
		super(parent);
	}

	/**
	 * Erzeugt die Statuszeile aus Icon und Meldungstext
	 */
	protected void createStatusLine(Composite parent)
	{
		mStatusComposite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		// Reserves at least 30 pixels of height so the line has room even when it is empty.
		layoutData.minimumHeight = 30;
		mStatusComposite.setLayoutData(layoutData);
		// Two columns: the icon on the left and the message filling the rest.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mStatusComposite.setLayout(layout);

		mStatusImage = new Label(mStatusComposite, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		mStatusImage.setLayoutData(layoutData);

		mStatusLabel = new Label(mStatusComposite, SWT.WRAP);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		mStatusLabel.setLayoutData(layoutData);
	}

	@Override
	/**
	 * Merkt sich den Status und aktualisiert Knöpfe und Statuszeile,
	 * sofern die Statuszeile existiert.
	 */
	protected void updateStatus(IStatus status)
	{
		mLastStatus = status;
		if (mStatusComposite != null && !mStatusComposite.isDisposed())
		{
			updateButtonsEnableState(status);
			setErrorStatus(status);
		}
	}

	/**
	 * Zeigt den Status in der Statuszeile an
	 *
	 * @param status
	 *            der anzuzeigende Status; bei null oder leerer Meldung
	 *            wird die Statuszeile geleert
	 */
	private void setErrorStatus(IStatus status)
	{
		if (status != null)
		{
			String message = status.getMessage();
			if (message != null && message.length() > 0)
			{
				mStatusImage.setImage(findImage(status));
				mStatusLabel.setText(message);
				// The icon and the wrapped text can change the line's height, so the parent and
				// its children are laid out again.
				mStatusComposite.getParent().layout(true, true);
				return;
			}
		}
		mStatusImage.setImage(null);
		mStatusLabel.setText("");
		mStatusComposite.getParent().layout(true, true);
	}

	/**
	 * Liefert das passende Icon abhängig vom aktuellen Status
	 */
	private Image findImage(IStatus status)
	{
		// An OK status gets no icon. Otherwise the first match among error, warning and info wins,
		// and a status matching none of them, such as cancel only, also gets no icon.
		if (status.isOK())
			return null;
		if (status.matches(IStatus.ERROR))
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		if (status.matches(IStatus.WARNING))
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
		if (status.matches(IStatus.INFO))
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);
		return null;
	}

	@Override
	public void create()
	{
		super.create();
		// The status is replayed only when updateStatus was called earlier; otherwise the line
		// starts empty.
		if (mLastStatus != null)
			updateStatus(mLastStatus);
	}
}
