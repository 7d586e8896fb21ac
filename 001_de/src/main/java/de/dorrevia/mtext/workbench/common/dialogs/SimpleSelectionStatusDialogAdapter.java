/*
 * Selection dialog that shows a single page. setPage stores the page and copies its title and
 * message to the dialog, and createDialogArea lets the page build its controls inside the area the
 * superclass creates.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SimpleSelectionStatusDialogAdapter<PAGE extends AbstractSelectionStatusDialogPage> extends AbstractSelectionStatusDialogAdapter
{
	private PAGE mPage;

	public SimpleSelectionStatusDialogAdapter(Shell parent)
	{
		super(parent);
	}

	@Override
	protected AbstractSelectionStatusDialogPage getActiveDialogPage()
	{
		return mPage;
	}

	public PAGE getPage()
	{
		return mPage;
	}

	public void setPage(PAGE page)
	{
		mPage = page;
		setTitle(page.getTitle());
		setMessage(page.getMessage());
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// setPage must have been called before the area is created.
		Control parent2 = super.createDialogArea(parent);
		return getPage().createDialogArea((Composite)parent2);
	}
}
