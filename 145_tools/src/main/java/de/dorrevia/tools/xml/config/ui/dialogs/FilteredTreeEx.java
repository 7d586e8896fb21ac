package de.dorrevia.tools.xml.config.ui.dialogs;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * A tree with a filter text above it, as the workbench's FilteredTree: a short while after the
 * text changes, the tree is filtered with the {@link PatternFilterEx} and the items of the matches
 * are expanded, as far as {@link #hasAutoExpandItemAfterChangeFilter(Object)} allows.
 */
@SuppressWarnings("restriction")
public class FilteredTreeEx extends Composite {

	private static final long REFRESH_DELAY = 200;

	/**
	 * The composite of the filter controls (see {@link #createFilterControls(Composite)}).
	 */
	protected Composite filterComposite;

	/**
	 * The filter text.
	 */
	protected Text filterText;

	private final PatternFilterEx mPatternFilter;

	private final TreeViewer mTreeViewer;

	private final WorkbenchJob mRefreshJob;

	private final String mInitialText = WorkbenchMessages.FilteredTree_FilterMessage;

	public FilteredTreeEx(Composite parent, int treeStyle, PatternFilterEx patternFilter) {
		super(parent, SWT.NONE);
		mPatternFilter = patternFilter;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		if (parent.getLayout() instanceof GridLayout) {
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}

		filterComposite = new Composite(this, SWT.NONE);
		GridLayout filterLayout = new GridLayout(2, false);
		filterLayout.marginWidth = 0;
		filterLayout.marginHeight = 0;
		filterComposite.setLayout(filterLayout);
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createFilterControls(filterComposite);

		Composite treeComposite = new Composite(this, SWT.NONE);
		GridLayout treeLayout = new GridLayout(1, false);
		treeLayout.marginWidth = 0;
		treeLayout.marginHeight = 0;
		treeComposite.setLayout(treeLayout);
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mTreeViewer = doCreateTreeViewer(treeComposite, treeStyle);
		mTreeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mTreeViewer.addFilter(mPatternFilter);

		mRefreshJob = new WorkbenchJob("Refresh Filter") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				refresh();
				return Status.OK_STATUS;
			}
		};
		mRefreshJob.setSystem(true);
		addDisposeListener(e -> mRefreshJob.cancel());
	}

	/**
	 * Creates the filter text in the filter composite, which it returns.
	 */
	protected Composite createFilterControls(Composite parent) {
		filterText = doCreateFilterText(parent);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filterText.addModifyListener(e -> textChanged());
		return parent;
	}

	protected Text doCreateFilterText(Composite parent) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		text.setMessage(mInitialText);
		return text;
	}

	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		return new TreeViewer(parent, style);
	}

	/**
	 * Filters anew a short while after the last change.
	 */
	protected void textChanged() {
		mRefreshJob.cancel();
		mRefreshJob.schedule(REFRESH_DELAY);
	}

	public void setFilterText(String text) {
		if (filterText != null && !filterText.isDisposed()) {
			filterText.setText(text);
			textChanged();
		}
	}

	/**
	 * The filter text, or null once it is disposed.
	 */
	protected String getFilterString() {
		return filterText != null && !filterText.isDisposed() ? filterText.getText() : null;
	}

	/**
	 * The hint that the empty filter text shows.
	 */
	protected String getInitialText() {
		return mInitialText;
	}

	/**
	 * Whether the element's item is expanded after a filtering with a non-empty text.
	 */
	protected boolean hasAutoExpandItemAfterChangeFilter(Object element) {
		return true;
	}

	public PatternFilterEx getPatternFilter() {
		return mPatternFilter;
	}

	public TreeViewer getViewer() {
		return mTreeViewer;
	}

	private void refresh() {
		if (mTreeViewer.getControl().isDisposed()) {
			return;
		}
		String text = getFilterString();
		if (text == null || text.equals(mInitialText)) {
			text = ""; //$NON-NLS-1$
		}
		mPatternFilter.setPattern(text);
		mTreeViewer.getControl().setRedraw(false);
		try {
			mTreeViewer.refresh(true);
			if (!text.isEmpty()) {
				expand(mTreeViewer.getTree().getItems());
			}
		} finally {
			mTreeViewer.getControl().setRedraw(true);
		}
	}

	private void expand(TreeItem[] items) {
		for (TreeItem item : items) {
			Object element = item.getData();
			if (element != null && hasAutoExpandItemAfterChangeFilter(element)) {
				mTreeViewer.setExpandedState(element, true);
				expand(item.getItems());
			}
		}
	}
}
