/*
 * Builds a three-pane horizontal sash with a folder tree, a template table and a metadata tree,
 * and passes selection from left to right. Selecting a folder makes it the table's input.
 * Selecting a template builds a new PropertiesNode from its metadata tree and shows it in the
 * metadata viewer. Double-clicking a template opens the matching workspace file in an editor. The
 * folder tree gets its input later, from a background job that keeps retrying on the UI thread
 * until WorkspaceMetadataIndex offers a resource provider; refresh rebuilds that input for the
 * current user.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.client.impl.server.TemplateSearchTreeRootImpl;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.model.DummyUserInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.ui.dialog.PropertiesNode;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PartInitException;

/**
 * A panel consisting of a tree viewer, holding the resulting SearchTree structure, a table viewer, holding all
 * templates found in the selected sub-folder, and a tree viewer showing the metadata of the selected template.
 */
public class SearchTreeResultPanel extends Composite
{
    /**
     * Folder tree; its input is set only by the initialization job and by refresh, never in
     * createTreeViewer itself.
     */
    private TreeViewer mSearchTreeResultTreeViewer;

    /**
     * Template table; its input starts as an unrestricted root and is then replaced by whatever
     * folder is selected in the folder tree.
     */
    private TableViewer mSearchTreeResultTableViewer;

    private TreeViewer mSearchTreeResultMetadataViewer;

    /**
     * Provider handed in by the caller and used for every TemplateSearchTreeRootImpl built here,
     * including the folder tree's input.
     */
    private IResourceProvider mProvider;

    public SearchTreeResultPanel(Composite parent, int style, IResourceProvider provider)
    {
        super(parent, style);

        mProvider = provider;
        // The panel has a one-column GridLayout and the sash fills it, so the three viewers placed
        // in the sash share the full width side by side.
        SashForm form = new SashForm(this, SWT.HORIZONTAL);
        setLayout(new GridLayout(1, false));
        form.setLayoutData(new GridData(GridData.FILL_BOTH));
        form.setLayout(new FillLayout());

        // The call order decides the left-to-right order of the panes in the sash. Each selection
        // listener reads a viewer field that a later call sets, which works because listeners only
        // run after the constructor has returned.
        createTreeViewer(form);
        createTableViewer(form);
        createMetadataViewer(form);
    }

    /**
     * Creates the tree viewer related to the SearchTree folder structure. A new job is started, waiting until the
     * {@link WorkspaceMetadataIndex} provides an {@link IResourceProvider} before the tree input is set.
     * 
     * @param parent
     *            Reference to parent composite.
     */
    private void createTreeViewer(Composite parent)
    {
        mSearchTreeResultTreeViewer = new TreeViewer(parent);
        mSearchTreeResultTreeViewer.setContentProvider(getTreeContentProvider());
        mSearchTreeResultTreeViewer.setLabelProvider(getTreeLabelProvider());

        Tree tree = mSearchTreeResultTreeViewer.getTree();
        tree.setHeaderVisible(true);
        TreeColumn column = new TreeColumn(tree, SWT.LEFT);
        column.setText(Messages.getString("SearchTreeResultPanel.FolderColumn"));
        column.setWidth(300);

        // The job only tests whether the index has a provider. The tree input itself is built from
        // mProvider, not from the provider the index returns.
        Job initJob = new Job(Messages.getString("SearchTreeResultPanel.InitializationJobTitle"))
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                // Viewers may only be touched on the UI thread, so the job just posts the check
                // there and returns OK straight away.
                Display.getDefault().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The panel may be disposed before the posted runnable runs, and touching
                        // a disposed viewer would fail.
                        if (mSearchTreeResultTreeViewer.getTree().isDisposed())
                        {
                            return;
                        }
                        WorkspaceMetadataIndex metadataIndex = WorkspaceMetadataIndex.getInstance();
                        IResourceProvider provider = metadataIndex.getResourceProvider();
                        if (provider == null)
                        {
                            // Runnable has no schedule method, so this reschedules the enclosing
                            // job 100 ms later. If the index needs a few hundred milliseconds, the
                            // check repeats about every 100 ms until a provider appears, with no
                            // retry limit.
                            schedule(100L);
                        }
                        else
                        {
                            mSearchTreeResultTreeViewer.setInput(getTreeInitalInput());
                            mSearchTreeResultTreeViewer.expandAll();
                        }
                    }
                });
                return Status.OK_STATUS;
            }
        };
        initJob.schedule();

        // At this point no input is set yet, so the expansion that matters is the one after
        // setInput in the job.
        mSearchTreeResultTreeViewer.expandAll();
        mSearchTreeResultTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {

            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Only the first selected element is passed on; an empty selection makes null the
                // table's input.
                if (event.getSelection() instanceof IStructuredSelection)
                {
                    IStructuredSelection selection = (IStructuredSelection)event.getSelection();
                    Object firstElement = selection.getFirstElement();
                    mSearchTreeResultTableViewer.setInput(firstElement);
                }
            }
        });
    }

    /**
     * Gets the initial input for the tree viewer, i.e. a search tree root restricted to the roles of the current
     * user.
     * 
     * @return Initial input.
     */
    private Object getTreeInitalInput()
    {
    	// The folder tree is restricted to the current user's roles. A DummyUserInformation user
    	// gets null roles, the same value getTableInitialInput passes for its unrestricted root.
    	CommonPlugin commonPlugin = CommonPlugin.getInstance();
        DocumentUserInformationProvider userInformationProvider = commonPlugin
            .getDocumentUserInformationProvider();
        ExtendedDocumentUserInformation userInformation = userInformationProvider.getCurrent();
        String[] userRoles = (userInformation instanceof DummyUserInformation) ? null : userInformation.getUserRoles();
        return new TemplateSearchTreeRootImpl(mProvider, userRoles, commonPlugin.getTestUserLocale(), null);
    }

    /**
     * Gets the tree label provider.
     * 
     * @return Label provider.
     */
    private IBaseLabelProvider getTreeLabelProvider()
    {
        return new SearchTreeResultTreeLabelProvider();
    }

    /**
     * Gets the tree content provider.
     * 
     * @return Content provider.
     */
    private IContentProvider getTreeContentProvider()
    {
        return new SearchTreeResultTreeContentProvider();
    }

    /**
     * Creates the table viewer related to templates for the current SearchTree folder.
     * 
     * @param parent
     *            Reference to parent composite.
     */
    private void createTableViewer(Composite parent)
    {
        // The table starts with a root built with null roles, so it shows content before any
        // folder is selected.
        mSearchTreeResultTableViewer = new TableViewer(parent);
        mSearchTreeResultTableViewer.setContentProvider(getTableContentProvider());
        mSearchTreeResultTableViewer.setLabelProvider(getTableLabelProvider());
        mSearchTreeResultTableViewer.setInput(getTableInitialInput());

        Table table = mSearchTreeResultTableViewer.getTable();
        table.setHeaderVisible(true);
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(Messages.getString("SearchTreeResultPanel.TemplateColumn"));
        column.setWidth(300);

        mSearchTreeResultTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // If the first element is not a template, for example on an empty selection, the
                // metadata viewer keeps showing the previous template's data.
                IStructuredSelection selection = (IStructuredSelection)event.getSelection();
                Object firstElement = selection.getFirstElement();
                MultiProperties metadata = null;
                if (firstElement instanceof IDocumentTemplate)
                {
                    metadata = ((IDocumentTemplate)firstElement).getMetadataTree();
                    // getMetadataInitialInput returns a new root on each call, so the tree is
                    // rebuilt from scratch rather than added to the previous template's node.
                    PropertiesNode input = (PropertiesNode)getMetadataInitialInput();
                    input.buildTree(metadata);
                    mSearchTreeResultMetadataViewer.setInput(input);
                    mSearchTreeResultMetadataViewer.expandAll();
                }
            }
        });

		// Double-click opens the template's workspace file. Nothing happens if the path maps to no
		// resource, to a non-file, or to a file that does not exist.
		mSearchTreeResultTableViewer.addDoubleClickListener((new IDoubleClickListener()
		{
			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				Object firstElement = selection.getFirstElement();
				if (firstElement instanceof IDocumentTemplate)
				{
					IDocumentTemplate template = (IDocumentTemplate)firstElement;
					String refFileName = template.getFullName();
					
					// The template's full name and resource type are mapped to a workspace path;
					// findMember returns null when nothing exists at that path.
					IPath refFilePath = PathUtil.fromDocumentName(refFileName, template.getResourceType());
		            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		            IResource member = root.findMember(refFilePath);
					if (member != null && member instanceof IFile)
					{
						IFile file = (IFile) member;
						if (file.exists())
						{
							try
							{
								EclipseUtils.openEditor(file);
							}
							catch (PartInitException ex)
							{
								// PartInitException is checked, so it is wrapped in an unchecked
								// exception and leaves the listener.
								throw new RuntimeException(ex);
							}
						}
					}
				}
			}
		}));
	}

    /**
     * Gets the initial input for the table viewer, i.e. a search tree root without role restriction.
     * 
     * @return Initial input.
     */
    private Object getTableInitialInput()
    {
        return new TemplateSearchTreeRootImpl(mProvider, null, CommonPlugin.getInstance().getTestUserLocale(), null);
    }

    /**
     * Gets the table label provider.
     * 
     * @return Label provider.
     */
    private IBaseLabelProvider getTableLabelProvider()
    {
        return new SearchTreeResultTableLabelProvider();
    }

    /**
     * Gets the table content provider.
     * 
     * @return Content provider.
     */
    private IContentProvider getTableContentProvider()
    {
        return new SearchTreeResultTableContentProvider();
    }

    /**
     * Creates the tree viewer related to the template metadata
     * 
     * @param parent
     *            Reference to parent composite.
     */
    private void createMetadataViewer(Composite parent)
    {
        // Two columns follow: key (200 px) and value (300 px), filled by the metadata label
        // provider.
        mSearchTreeResultMetadataViewer = new TreeViewer(parent);
        mSearchTreeResultMetadataViewer.setContentProvider(getMetadataContentProvider());
        mSearchTreeResultMetadataViewer.setLabelProvider(getMetadataLabelProvider());
        mSearchTreeResultMetadataViewer.setInput(getMetadataInitialInput());

        Tree tree = mSearchTreeResultMetadataViewer.getTree();
        tree.setHeaderVisible(true);
        TreeColumn keyColumn = new TreeColumn(tree, SWT.LEFT);
        keyColumn.setText(Messages.getString("SearchTreeResultPanel.KeyColumn"));
        keyColumn.setWidth(200);
        TreeColumn keyValue = new TreeColumn(tree, SWT.LEFT);
        keyValue.setText(Messages.getString("SearchTreeResultPanel.ValueColumn"));
        keyValue.setWidth(300);
    }

    /**
     * Gets the initial input for the tree viewer, i.e. the wrapper node for the tree.
     * 
     * @return Initial input.
     */
    private Object getMetadataInitialInput()
    {
        // Root node with no parent named "root". buildTree fills it from a template's
        // MultiProperties.
        return new PropertiesNode(null, "root");
    }

    /**
     * Gets the metadata label provider.
     * 
     * @return Label provider.
     */
    private IBaseLabelProvider getMetadataLabelProvider()
    {
        return new MetadataLabelProvider();
    }

    /**
     * Gets the metadata content provider.
     * 
     * @return Content provider.
     */
    private IContentProvider getMetadataContentProvider()
    {
        return new MetadataContentProvider();
    }

    /**
     * Rebuilds the folder tree for the current user's roles and clears the metadata tree's items
     * recursively (true flag). The table's input is left as it was.
     */
    public void refresh()
    {
        mSearchTreeResultTreeViewer.setInput(getTreeInitalInput());
        mSearchTreeResultMetadataViewer.getTree().clearAll(true);
    }
}
