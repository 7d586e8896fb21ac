/*
 * Makes the name column of a data tree show a search label provider while a search panel is open,
 * and restores the normal provider when it closes. setLabelProvider installs the search provider
 * with the normal provider's language, and setLanguage keeps it in step. close hides the panel and
 * restores the normal provider, then refreshes the tree, tells the data provider the search closed
 * and disposes the panel.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataViewTreeSearchComposite extends TreeSearchComposite
{
	private TreeViewerColumn mNameColumn;

	private DataNodeNameLabelProvider mNameLabelProvider;

	/**
	 * Set only by setLabelProvider with a DataNodeNameLabelProvider, and cleared again by close.
	 */
	private DataNodeNameLabelProvider mSearchableLabelProvider;

	public DataViewTreeSearchComposite(Composite parent, FormToolkit formToolkit, IWorkbenchPartSite site,
			TreeViewer structureTree, TreeViewerColumn nameColumn, DataNodeNameLabelProvider nameLabelProvider,
			ISearchableTreeDataProvider searchableTreeProvider)
	{
		super(parent, formToolkit, site, structureTree, searchableTreeProvider);
		mNameColumn = nameColumn;
		mNameLabelProvider = nameLabelProvider;
	}

	@Override
	public void setLabelProvider(BaseLabelProvider searchableLabelProvider)
	{
		if (searchableLabelProvider instanceof DataNodeNameLabelProvider)
		{
			mSearchableLabelProvider = (DataNodeNameLabelProvider) searchableLabelProvider;
			// Copies the language so the search labels start in the same language as the normal
			// column.
			mSearchableLabelProvider.setLanguage(mNameLabelProvider.getLanguage());
			mNameColumn.setLabelProvider(mSearchableLabelProvider);
		}
		// Runs whatever the argument type is, so every call disposes the normal name provider.
		mNameLabelProvider.dispose();
	}

	public void close()
	{
		// The runnable executes synchronously on the calling thread while a busy cursor is shown.
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
		{
			@Override
			public void run()
			{
				DataViewTreeSearchComposite.this.setVisible(false);
				((GridData) getLayoutData()).exclude = true;
				getParent().layout(true, true);
				mNameColumn.setLabelProvider(mNameLabelProvider);
				mSearchableLabelProvider = null;

				mTreeViewer.refresh();
				mSearchableTreeDataProvider.compositeSearchTreeClosed();

				// Disposal comes last because the steps above still use this composite's layout
				// data and parent.
				dispose();
			}
		});
	}

	public void setLanguage(Language language)
	{
		// Nothing to update while no search is open; the normal provider's language is not touched
		// here.
		if (mSearchableLabelProvider != null)
		{
			mSearchableLabelProvider.setLanguage(language);
		}
	}
}
