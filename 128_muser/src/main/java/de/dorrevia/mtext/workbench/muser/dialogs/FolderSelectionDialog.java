package de.dorrevia.mtext.workbench.muser.dialogs;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderViewContentProvider;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderViewLabelProvider;
import de.dorrevia.mtext.workbench.controlcenter.views.IActivationServerProvider;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * A Dialog to select a specific folder. For this purpose the folders of the
 * activation server of the given provider are shown in a tree viewer.
 */
public final class FolderSelectionDialog extends Dialog
{

	protected FolderView mFldrView;
	private TreeViewer mTreeViewer;
	final IActivationServerProvider mActivationServerProvider;
	private AbstractFolder mSelFolder;
	private Tree mTree;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 *            the parent shell or <code>null</code> for default
	 * @param activationServerProvider
	 *            the client from which the active server can be requested
	 */
	public FolderSelectionDialog(Shell parentShell, IActivationServerProvider activationServerProvider)
	{
		super(parentShell);
		mActivationServerProvider = activationServerProvider;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The cast assumes the dialog area uses a GridLayout. Margins and spacing drop to 1 so the
		// tree fills nearly the whole area.
		Composite result = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) result.getLayout();
		layout.verticalSpacing = 1;
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		initialize(result);
		return result;
	}

	private void initialize(Composite parent)
	{
		mTree = new Tree(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		mTree.setSortDirection(SWT.DOWN);
		mTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mTreeViewer = new TreeViewer(mTree);
		// Hash lookup lets the viewer find tree items by element quickly, for example when a
		// preselected folder is set.
		mTreeViewer.setUseHashlookup(true);

		mTreeViewer.setContentProvider(new FolderViewContentProvider(mActivationServerProvider, false, false));
		mTreeViewer.setLabelProvider(new FolderViewLabelProvider());
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				final ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection)
				{
					// Only the first element counts, even though the tree allows multiple
					// selection. Selecting something that is not a folder keeps the last folder.
					final Object selected = ((IStructuredSelection) selection).getFirstElement();
					if (selected instanceof AbstractFolder)
					{
						mSelFolder = (AbstractFolder) selected;
					}
				}
			}
		});

		mTreeViewer.setInput(mActivationServerProvider.getMTextActivationServer());
		mTreeViewer.refresh();
	}

	@Override
	protected Point getInitialSize()
	{
		return DialogUtils.computeDefaultSize(getShell(), new Point(600, 600));
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	/**
	 * Get the selected folder.
	 * 
	 * @return the selected folder or <code>null</code> if none was selected
	 */
	public AbstractFolder getSelectedFolder()
	{
		return mSelFolder;
	}

	/**
	 * Sets the selected folder. If it's not part of this tree, it will be
	 * rejected.
	 * 
	 * @param folder
	 *            the folder to select
	 */
	public void setSelectedFolder(final Object folder)
	{
		// Before create() the viewer is null, so the selection is silently dropped. Setting it
		// fires the listener above, which also stores it as the selected folder.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (mTreeViewer != null)
				{
					mTreeViewer.setSelection(new StructuredSelection(new Object[] { folder }));
				}
			}
		};
		CommonPlugin.syncExec(r);
	}

	/**
	 * Open the dialog with the preselected folder.
	 * 
	 * @param selectedFolder
	 *            folder to be preselected
	 */
	public int open(AbstractFolder selectedFolder)
	{
		// create() must run first so the tree viewer exists when the preselection is applied.
		create();
		setSelectedFolder(selectedFolder);
		return open();
	}

}
