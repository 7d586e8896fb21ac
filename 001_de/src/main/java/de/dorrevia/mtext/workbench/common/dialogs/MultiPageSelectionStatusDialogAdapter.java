/*
 * Abstract selection dialog whose area is a CTabFolder with one tab per page. createDialogArea
 * builds the folder, lets the subclass add tabs in createPages, and selects the first tab if none
 * is selected. Each tab change recomputes the result from the selected page, shows that page's
 * message and then calls the pageChange hook. The result is cached in mComputedResult and returned
 * by getDialogResult. A tab holds either a dialog page, stored as the item's data, or a plain
 * control.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;

public abstract class MultiPageSelectionStatusDialogAdapter extends AbstractSelectionStatusDialogAdapter
{
	private CTabFolder mTabContainer;
	private List<AbstractSelectionStatusDialogPage> mPages = new ArrayList<AbstractSelectionStatusDialogPage>();

	/**
	 * Holds the result of the last computeResult call on an active page and stays null until then.
	 */
	private Object mComputedResult;

	public MultiPageSelectionStatusDialogAdapter(Shell parent)
	{
		super(parent);
	}

	@Override
	protected void computeResult()
	{
		AbstractSelectionStatusDialogPage activeDialogPage = getActiveDialogPage();
		// If the selected tab has no dialog page, the previously cached result is kept.
		if (activeDialogPage != null)
		{
			activeDialogPage.computeResult();
			setComputedResult(activeDialogPage.getDialogResult());
		}
	}

	private void refreshActiveDialogPage()
	{
		computeResult();
		AbstractSelectionStatusDialogPage page = getActiveDialogPage();
		// The message is taken only from a dialog page. getActiveDialogPage returns null with
		// no selection or for a tab added as a plain control.
		if (page != null)
			setMessage(page.getMessage());
	}

	protected Composite getTabContainer()
	{
		return mTabContainer;
	}

	@Override
	protected final Control createDialogArea(Composite parent)
	{
		mTabContainer = createTabContainer(parent);
		createPages();
		// setActivePage asserts a valid index, so createPages must add at least one tab.
		if (getActivePage() == -1)
			setActivePage(0);
		return mTabContainer;
	}

	protected abstract void createPages();

	private CTabFolder createTabContainer(Composite parent)
	{
		final CTabFolder newContainer = new CTabFolder(parent, SWT.TOP | SWT.FLAT);
		newContainer.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			int newPageIndex = newContainer.indexOf((CTabItem) e.item);
			_pageChange(newPageIndex);
		}));
		newContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		newContainer.setLayout(new GridLayout());

		/// Damit die Seiten-Traversierung nicht von den Tabs verarbeitet,
		/// sondern an die Eltern weitergegeben wird
		newContainer.addTraverseListener(e -> {
			// The folder gets page-previous and page-next with detail set to none, so it does not
			// switch tabs. The key is then offered to each ancestor in turn. The walk stops at the
			// first ancestor that traverses, the first that has its own Traverse listeners, or the
			// shell.
			switch (e.detail)
			{
				case SWT.TRAVERSE_PAGE_PREVIOUS:
				case SWT.TRAVERSE_PAGE_NEXT:
					// The original detail is saved because e.detail is reset on the next line.
					int detail = e.detail;
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					Control control = newContainer.getParent();
					do
					{
						if (control.traverse(detail))
							break;
						if (control.getListeners(SWT.Traverse).length != 0)
							break;
						if (control instanceof Shell)
							break;
						control = control.getParent();
					}
					while (control != null);
			}
		});

		return newContainer;
	}

	private void _pageChange(int newPageIndex)
	{
		// Refreshing first means the pageChange hook already sees the new page's result and
		// message.
		refreshActiveDialogPage();
		pageChange(newPageIndex);
	}

	protected void pageChange(int newPageIndex)
	{
		/**
		 * Subklassen müssen diese Methode nicht zwingend implementieren
		 */
	}

	private CTabFolder getTabFolder()
	{
		return mTabContainer;
	}

	public int getActivePage()
	{
		CTabFolder tabFolder = getTabFolder();
		if (tabFolder != null && !tabFolder.isDisposed())
			return tabFolder.getSelectionIndex();
		return -1;
	}

	protected void setActivePage(int pageIndex)
	{
		Assert.isTrue(pageIndex >= 0 && pageIndex < getPageCount());

		// Setting the selection in code does not fire the folder's selection listener, so the page
		// change is triggered directly.
		getTabFolder().setSelection(pageIndex);
		_pageChange(pageIndex);
	}

	@Override
	protected AbstractSelectionStatusDialogPage getActiveDialogPage()
	{
		int index = getActivePage();
		if (index != -1)
			return getDialogPage(index);
		return null;
	}

	protected AbstractSelectionStatusDialogPage getDialogPage(int pageIndex)
	{
		Item item = getItem(pageIndex);
		if (item != null)
		{
			Object data = item.getData();
			if (data instanceof AbstractSelectionStatusDialogPage)
				return (AbstractSelectionStatusDialogPage)data;
		}
		return null;
	}

	private CTabItem getItem(int pageIndex)
	{
		CTabFolder tabFolder = getTabFolder();
		return tabFolder.getItem(pageIndex);
	}

	public int getPageCount()
	{
		CTabFolder folder = getTabFolder();
		if (folder != null && !folder.isDisposed())
			return folder.getItemCount();
		return 0;
	}

	public int addPage(Control control)
	{
		// Appends at the end. The folder must already exist, so these calls belong in createPages
		// or later.
		int index = getPageCount();
		addPage(index, control);
		return index;
	}

	public void addPage(int index, Control control)
	{
		createItem(index, control);
	}

	private CTabItem createItem(int index, Control control)
	{
		CTabFolder tabFolder = getTabFolder();
		CTabItem item = new CTabItem(tabFolder, SWT.NONE, index);
		item.setControl(control);
		return item;
	}

	public int addPage(AbstractSelectionStatusDialogPage page)
	{
		int index = getPageCount();
		addPage(index, page);
		return index;
	}

	public void addPage(int index, AbstractSelectionStatusDialogPage page)
	{
		Composite container = getTabContainer();
		Composite pageComposite = new Composite(container, SWT.LEFT_TO_RIGHT);
		pageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		pageComposite.setLayout(new GridLayout());
		// The page builds its controls before its tab exists, inside a composite whose parent is
		// the folder.
		page.createDialogArea(pageComposite);

		Item item = createItem(index, pageComposite);
		item.setData(page);
		item.setText(" " + page.getTitle() + " ");

		// The list position counts only the dialog pages on the tabs before the new one.
		int pageListIndex = 0;
		// This runs after the new tab is inserted, so only earlier tabs are counted. For example,
		// with tabs [page, control, page], a new page at index 3 gets list index 2.
		for (int i = 0; i < index; i++)
		{
			if (getDialogPage(i) != null)
				pageListIndex++;
		}
		mPages.add(pageListIndex, page);
	}

	@Override
	public Object getDialogResult()
	{
		return mComputedResult;
	}

	protected void setComputedResult(Object lastComputerResult)
	{
		mComputedResult = lastComputerResult;
	}
}
