/*
 * Shows a workspace tree above a text field so the user can pick or type a model editing target
 * pattern. Selecting a file, folder or project in the tree generates a '**'-based pattern and
 * writes it into the field. Typing into the field stores the text as the pattern and clears the
 * tree selection. The mModifyInProgress flag is shared by both listeners so that neither change is
 * echoed back by the other. The constructor stores the initial pattern before createDialogArea
 * builds the field that shows it, and getDialogResult returns the current pattern, since
 * computeResult and updateOKStatus do nothing.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractWorkspaceIResourceDialogPage;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ModelEditingTargetPatternDialogPage extends AbstractWorkspaceIResourceDialogPage<String> {
	private static final String ZERO_OR_MORE_DIRECTORIES = "**"; //$NON-NLS-1$
	private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

	private Text mModelEditingTargetText;
	private String mModelEditingTargetPattern;
	/**
	 * Set while either listener is applying a change, so the tree and text updates that the change
	 * triggers are ignored rather than looping back.
	 */
	private boolean mModifyInProgress;

	/**
	 * Creates a new dialog page instance.
	 * 
	 * @param dialog
	 *            dialog which uses the page instance
	 * @param filter
	 *            file filter. May be <code>null</code> if the complete workspace content (except filtered
	 *            out elements by the 'default filter') should be shown.
	 * @param pattern
	 *            initial model editing target pattern
	 */
	public ModelEditingTargetPatternDialogPage(final ModelEditingTargetDialogCellEditor.ModelEditingTargetFileDialog dialog,
			final IFileDialogFilter filter, final String pattern) {
		super(dialog, filter);
		// setup dialog page
		final IDialogSettings dialogSettings = getDialogSettings();
		setDialogBoundsSettings(dialogSettings, 3);
		setTitle(Messages.getString("WorkspaceFileDialog.TITLE")); //$NON-NLS-1$
		setMessage(Messages.getString("WorkspaceFileDialog.MESSAGE")); //$NON-NLS-1$
		mLabelProvider = new WorkbenchLabelProvider();
		mContentProvider = new WorkbenchContentProvider();
		// The default filter shows only the resources that isVisible accepts. Non-resource items
		// are hidden, and so are resources whose check throws a CoreException, which is logged.
		mFilters.add(createDefaultViewerFilter());
		mShowEmptyFolders = true;
		// load contents
		loadContents();
		// Stored before any controls exist; createPatternControl later copies it into the text
		// field when it is not null.
		mModelEditingTargetPattern = pattern;
	}

	public ViewerFilter createDefaultViewerFilter() {
		return new ViewerFilter() {
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				if (element instanceof IResource) {
					try {
						return isVisible((IResource) element);
					} catch (CoreException e) {
						CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
						return false;
					}
				}
				// non-resource items are hidden
				return false;
			}
		};
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createMessageArea(composite);
		Composite treeComposite = createTreeNoPreview(composite);
		if (mFileFilter != null && mFileFilter.isShowAllButtonNeeded()) {
			// These controls and the pattern field are created in parent, not in the composite
			// returned by super.
			createShowAllControls(parent);
		}
		createPatternControl(parent);
		applyDialogFont(treeComposite);
		return treeComposite;
	}

	protected Composite createTreeNoPreview(Composite composite) {
		createTreeViewer(composite);
		GridData data = new GridData(GridData.FILL_BOTH);
		// The tree asks for room for about 60 characters across and 18 rows down.
		data.widthHint = convertWidthInCharsToPixels(60);
		data.heightHint = convertHeightInCharsToPixels(18);
		Tree tree = mViewer.getTree();
		tree.setLayoutData(data);
		// ensure standard font is used
		mViewer.getTree().setFont(composite.getParent().getFont());
		return composite;
	}

	protected TreeViewer createTreeViewer(Composite parent) {
		// SWT.SINGLE allows one selected item, which matches onSelectionChanged reading only the
		// first element.
		mViewer = new TreeViewer(parent, SWT.SINGLE);
		initTreeViewer();
		mViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					Object item = ((IStructuredSelection) selection).getFirstElement();
					// A double-click opens or closes the clicked item by one level.
					if (mViewer.getExpandedState(item)) {
						mViewer.collapseToLevel(item, 1);
					} else {
						mViewer.expandToLevel(item, 1);
					}
				}
			}
		});
		return mViewer;
	}

	private void createShowAllControls(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		createShowAllButton(composite);
		mShowAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mFileFilter.showAll(((Button) e.getSource()).getSelection());
				// Resetting the same input makes the tree rebuild under the filter's new show-all
				// state.
				mViewer.setInput(mInput);
			}
		});
	}

	protected void createPatternControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final GridLayout layout = new GridLayout(1, false);
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginTop = 0;
		layout.marginBottom = 5;
		composite.setLayout(layout);
		final Label fileLabel = new Label(composite, SWT.NONE);
		fileLabel.setText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("ModelEditingTargetPatternDialogPage.Label")); //$NON-NLS-1$
		mModelEditingTargetText = new Text(composite, SWT.BORDER);
		mModelEditingTargetText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mModelEditingTargetText.setToolTipText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("ModelEditingTargetPatternDialogPage.Label")); //$NON-NLS-1$
		if (mModelEditingTargetPattern != null) {
			mModelEditingTargetText.setText(mModelEditingTargetPattern);
		}
		mModelEditingTargetText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!mModifyInProgress) {
					mModifyInProgress = true;
					try {
						mModelEditingTargetPattern = mModelEditingTargetText.getText();
						// Setting the selection fires the tree listener, which sees the flag and
						// does not overwrite the typed text with a generated pattern.
						mViewer.setSelection(StructuredSelection.EMPTY);
					} finally {
						mModifyInProgress = false;
					}
				}
			}
		});
		// Focusing the field with its text selected lets the first keystroke replace the initial
		// pattern.
		mModelEditingTargetText.forceFocus();
		mModelEditingTargetText.selectAll();
	}

	protected ISelectionChangedListener getTreeSelectionChangedListener() {
		return new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// If the flag is already set, the change came from the text field, so the
				// selection is not turned back into a pattern.
				if (!mModifyInProgress) {
					mModifyInProgress = true;
					try {
						onSelectionChanged();
					} finally {
						mModifyInProgress = false;
					}
				}
			}
		};
	}

	protected void onSelectionChanged() {
		List selectionList = getTreeSelectionList();
		// An empty selection, such as the one a text edit sets, leaves the pattern as it is.
		if (!selectionList.isEmpty()) {
			final Object o = selectionList.get(0);
			final String pattern = generatePatternFrom(o);
			mModelEditingTargetPattern = pattern;
			// setText fires the modify listener, which sees the flag and so does not clear the
			// tree selection just made.
			mModelEditingTargetText.setText(mModelEditingTargetPattern);
		}
	}

	/**
	 * Builds a glob-like pattern from the selected resource; anything that is not an IResource
	 * yields an empty string.
	 */
	private String generatePatternFrom(Object o) {
		final StringBuilder patternBuilder = new StringBuilder();
		if (o instanceof IResource) {
			final IResource resource = (IResource) o;
			final IPath fullPath = resource.getFullPath();
			if (resource instanceof IFile) {
				final IFile file = (IFile) resource;
				IPath lastSegmentPath = fullPath.removeFirstSegments(fullPath.segmentCount() - 2);
				String pathString = ZERO_OR_MORE_DIRECTORIES + (file.getParent() instanceof IProject ? "" //$NON-NLS-1$
						: PATH_SEPARATOR) + getPathString(lastSegmentPath);
				patternBuilder.append(pathString);
			} else if (resource instanceof IContainer) {
				final IContainer folder = (IContainer) resource;
				boolean hasSubfolder = hasSubfolder(folder);
				boolean isProject = resource instanceof IProject;
				IPath lastSegmentPath = fullPath.removeFirstSegments(fullPath.segmentCount() - 1);
				String pathString = (isProject ? "" : ZERO_OR_MORE_DIRECTORIES + PATH_SEPARATOR) //$NON-NLS-1$
						+ getPathString(lastSegmentPath) + (hasSubfolder ? PATH_SEPARATOR + ZERO_OR_MORE_DIRECTORIES : PATH_SEPARATOR + "*") //$NON-NLS-1$
						+ ".model"; //$NON-NLS-1$
				patternBuilder.append(pathString);
			}
		}
		return patternBuilder.toString();
	}

	private boolean hasSubfolder(final IContainer folder) {
		try {
			for (final IResource member : folder.members()) {
				if (member instanceof IContainer) {
					return true;
				}
			}
		} catch (CoreException e) {
			// ignore
		}
		return false;
	}

	/**
	 * Returns the pattern last set by the constructor, the text field or a tree selection; it
	 * stays null if none of these supplied one.
	 */
	public String getDialogResult() {
		return mModelEditingTargetPattern;
	}

	/**
	 * Left empty because the result is read through getDialogResult instead.
	 */
	@Override
	public void computeResult() {
		// do nothing
	}

	private IDialogSettings getDialogSettings() {
		IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
		// The section is keyed by the runtime class's simple name and is created the first time it
		// is missing.
		String sectionName = "de.dorrevia.mtext.workbench.common." + getClass().getSimpleName(); //$NON-NLS-1$
		IDialogSettings section = workbenchSettings.getSection(sectionName);
		if (section == null) {
			section = workbenchSettings.addNewSection(sectionName);
		}
		return section;
	}

	/**
	 * Left empty, so the page does not change the OK status itself.
	 */
	@Override
	public void updateOKStatus() {
		// do nothing
	}
}
