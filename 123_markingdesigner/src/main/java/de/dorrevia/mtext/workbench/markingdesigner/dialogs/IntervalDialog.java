/*
 * Asks for two positive integers, a first page and a page interval, and holds them in int fields
 * that the getters return after the dialog closes. A caller may preload both with loadContent
 * before the dialog area is built. Each edit of a field re-parses it into its int, storing
 * anything unparsable or not positive as 0. updateOKStatus then allows OK only while both values
 * are above zero.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class IntervalDialog extends SelectionStatusDialog
{
	private Text mFirstPageText;
	/**
	 * Parsed start page; once the field has been edited, 0 stands for empty, invalid or
	 * non-positive input.
	 */
	private int mFirstPage;
	private int mNextPageInterval;
	private Text mNextPageIntervalText;
	
	public IntervalDialog(Shell parent)
	{
		super(parent);
		setTitle(Messages.getString("IntervalDialog.Title"));
	}

	@Override
	protected void computeResult()
	{
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite)super.createDialogArea(parent);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 150;
		data.heightHint = 130;

		createEditControl(composite);
		
		applyDialogFont(composite);
		
		return composite;
	}

	protected void createEditControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginTop = 0;
		layout.marginBottom = 5;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("PageNumbersDialog.Start"));
		
		mFirstPageText = new Text(composite, SWT.BORDER);
		mFirstPageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mFirstPageText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				try
				{
					// Example: "12" gives 12, and "0" or "-4" give 0; "", "abc" or a number beyond
					// int range throw NumberFormatException and also give 0.
					Integer value = Integer.valueOf(mFirstPageText.getText());
					if (value <= 0)
						mFirstPage = 0;
					else
						mFirstPage = value;
				}
				catch (NumberFormatException ex)
				{
					mFirstPage = 0;
				}
				updateOKStatus();
			}
		});
		// Only a positive preloaded value is shown; otherwise the field stays empty, the preloaded
		// value stays in mFirstPage and OK stays disabled.
		if (mFirstPage > 0)
			mFirstPageText.setText(String.valueOf(mFirstPage));

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("PageNumbersDialog.Interval"));
		
		mNextPageIntervalText = new Text(composite, SWT.BORDER);
		mNextPageIntervalText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mNextPageIntervalText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				try
				{
					Integer value = Integer.valueOf(mNextPageIntervalText.getText());
					if (value <= 0)
						mNextPageInterval = 0;
					else
						mNextPageInterval = value;
				}
				catch (NumberFormatException ex)
				{
					mNextPageInterval = 0;
				}
				updateOKStatus();
			}
		});
		if (mNextPageInterval > 0)
			mNextPageIntervalText.setText(String.valueOf(mNextPageInterval));
		
		// Computes the starting status from the preloaded values, since an empty field fires no
		// modify event.
		updateOKStatus();
	}

	public void loadContent(int firstPage, int nextPageInterval)
	{
		mFirstPage = firstPage;
		mNextPageInterval = nextPageInterval;
	}
	
	protected void updateOKStatus()
	{
		// Both values must be positive: 1 and 2 enable OK, while 1 and 0 do not; the messages stay
		// empty.
		if (mFirstPage > 0 && mNextPageInterval > 0)
			updateStatus(new Status(Status.OK, "org.eclipse.ui", Status.OK, "", null));
		else
			updateStatus(new Status(Status.ERROR, "org.eclipse.ui", Status.ERROR, "", null));
	}

	public int getFirstPage()
	{
		return mFirstPage;
	}
	
	public int getNextPageInterval()
	{
		return mNextPageInterval;
	}
}
