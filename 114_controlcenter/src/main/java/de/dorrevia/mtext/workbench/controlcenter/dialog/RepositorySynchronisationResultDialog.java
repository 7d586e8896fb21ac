/*
 * Shows the outcome of a repository synchronisation, or of a test run, as a modal, resizable
 * dialog built from a list of activated document names. When the list has entries,
 * createDialogArea builds a toolbar, a caption label and a tree viewer whose content provider
 * turns the list into folders and files, while a label provider picks icons from folder depth and
 * file state. makeActions must run before fillToolbar, because the toolbar manager adds the two
 * actions it creates. An empty list yields only a text label and a smaller size, and only an OK
 * button is offered.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.dialog.RepositorySynchronisationResultContentProvider.ActFile;
import de.dorrevia.mtext.workbench.controlcenter.dialog.RepositorySynchronisationResultContentProvider.ActFolder;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog showing result of repository synchronisation.
 */
public class RepositorySynchronisationResultDialog extends Dialog {

    /**
     * Held by reference as given; getInitialSize and createDialogArea both branch on whether it is
     * empty, and it becomes the tree viewer's input, so it must not be null.
     */
    private final List<ActivatedDocumentName> mDocuments;
    
    /**
     * These four message values are resolved once when the class loads and are then used as image
     * names for mMessages.getImage.
     */
    private static final String DOCUMENT_ICON_NAME = Messages.getString("PackagesTreeColumns.column_document_icon");
    
    private static final String ADD_DOC_ICON_NAME = Messages.getString("RepositorySynchronisationResultDialog.ADD_DOC_ICON_NAME");
    
    private static final String REMOVE_DOCUMENT_ICON_NAME = Messages.getString("PackagesTreeColumns.column_remove_document_icon");

    private static final String PROJECT_ICON_NAME = Messages.getString("PackagesTreeColumns.column_project_icon");
    
    /**
     * Expand all toolbar action.
     */
    private Action mExpandAllAction;

    /**
     * Collapse all toolbar action.
     */
    private Action mCollapseAllAction;

    /**
     * Helper for getting message strings and icons.
     */
    private Messages mMessages;
    
    /**
     * Stays null for an empty list; the expand and collapse actions call it when run.
     */
    private TreeViewer mTreeViewer;
    
    /**
     * Created only for a non-empty list; fillToolbar wraps it in a ToolBarManager and later
     * replaces its layout data.
     */
    private ToolBar mToolBar;
    
    /**
     * Only picks between test-run and real wording for the shell title and the caption label.
     */
    private boolean mTestRun;

    /**
     * Constructor.
     * 
     * @param parentShell
     *            The shell to parent this dialog.
     * @param docs
     *            The list of document names to be displayed in this dialog.
     * @param testRun
     *            Is this only a test run?
     */
    public RepositorySynchronisationResultDialog(final Shell parentShell, final List<ActivatedDocumentName> docs, boolean testRun) {
        super(parentShell);
        // Adds a title bar with close box and resizing, and blocks input to the application's
        // other windows until closed.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.mDocuments = docs;
        this.mMessages = new Messages();
        this.mTestRun = testRun;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Point getInitialSize() {
        // A list with entries asks for 450 by 470 pixels to fit the tree; an empty list asks for
        // 350 by 170 to fit one sentence.
        return DialogUtils.computeDefaultSize(getShell(), (mDocuments.size() != 0) ? new Point(450, 470) : new Point(350, 170));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText(mTestRun ? Messages.getString("RepositorySynchronisationJob.TEST_REPOSITORY_SYNCHRONISATION_RESULT") : Messages.getString("RepositorySynchronisationJob.REPOSITORY_SYNCHRONISATION_RESULT"));
        // The inherited dialog area uses a GridLayout, which is why every child below gets
        // GridData.
        final Composite container = (Composite) super.createDialogArea(parent);
            
        if (mDocuments.size() != 0)
        {
            /* Create toolbar. */
            mToolBar = new ToolBar(container, (SWT.FLAT | SWT.RIGHT));
            // Created first so it sits above the label and tree in the single-column grid.
            mToolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            
            /* Create label describing list of documents. */
            final Label label = new Label(container, SWT.WRAP);
            label.setText(mTestRun ? Messages.getString("RepositorySynchronisationResultDialog.TestRepositorySynchronisationLabel") : Messages.getString("RepositorySynchronisationResultDialog.RepositorySynchronisationLabel"));
            label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
            
            /* Create tree viewer. */
            mTreeViewer = new TreeViewer(container);
            final Tree tree = mTreeViewer.getTree();
            // Only the tree grabs space in both directions, so resizing the dialog grows the tree.
            tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

            /* Set content and label provider and sorter of the tree viewer. */
            mTreeViewer.setContentProvider(new RepositorySynchronisationResultContentProvider());

            // A plain ViewerSorter orders siblings by their label text.
            mTreeViewer.setSorter(new ViewerSorter());

            mTreeViewer.setLabelProvider(new LabelProvider()
            {
                @Override
                public Image getImage(final Object element) {
                    // A folder counts as top level when its parent has no parent, so getParent()
                    // must not return null for any folder shown here.
                    if (element instanceof ActFolder) {
                        /* Top-level folders are projects. */
                        return ((ActFolder)element).getParent().getParent() == null ? mMessages.getImage(PROJECT_ICON_NAME) : PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_FOLDER");
                    }
                    else if (element instanceof ActFile) {
                        final ActFile f = (ActFile) element;
                            
                        // New files get the add icon, modified files the plain document icon and
                        // deleted files the remove icon; any other state falls through.
                        switch (f.getState())
                        {
                            case asNew:
                                return mMessages.getImage(ADD_DOC_ICON_NAME);
                            case asModified:
                                return mMessages.getImage(DOCUMENT_ICON_NAME);
                            case asDeleted:
                                return mMessages.getImage(REMOVE_DOCUMENT_ICON_NAME);
                            default:
                                break;
                        }
                    }
                    // For unlisted states and unknown elements, LabelProvider's default returns
                    // null, so no icon is shown.
                    return super.getImage(element);
                }
            });

            /* Set input of tree viewer which is used to create the children of the root item. */
            mTreeViewer.setInput(mDocuments);
            
            /* Add actions. */
            makeActions();
            // Must follow makeActions, or fillToolbar would pass null actions to the toolbar
            // manager.
            fillToolbar();
        }
        else
            new Label(container, SWT.NONE).setText(Messages.getString("RepositorySynchronisationResultDialog.NO_RESOURCES_TO_ACTIVATE"));
        
        return container;
    }
    
    private void fillToolbar()
    {
        /* Contribute actions to the toolbar.*/
        final ToolBarManager toolBarManager = new ToolBarManager(mToolBar);
        toolBarManager.add(mExpandAllAction);
        toolBarManager.add(mCollapseAllAction);

        /* Show actions in toolbar. */
        toolBarManager.update(true);
        mToolBar.pack();
        // Replaces the layout data set at creation so the packed toolbar sits at the right end
        // while still taking the full row width.
        GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mToolBar);
    }
    
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is made, as the default button, so Enter closes the dialog with the OK
        // code.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    /**
     * Creates the actions for the toolbar.
     */
    protected void makeActions() {
        // Each call creates new action objects and overwrites both fields, so calling it again
        // leaves any earlier toolbar holding the old instances.
        mExpandAllAction = new Action() {
            @Override
            public void run() {
                mTreeViewer.expandAll();
            }
        };

        mExpandAllAction.setText(Messages.getString("Common.ac_expandall_text"));
        mExpandAllAction.setToolTipText(Messages.getString("Common.ac_expandall_tooltip"));
        // Unlike the text, the icon is looked up through the Messages instance straight from the
        // key.
        mExpandAllAction.setImageDescriptor(mMessages.getImageDescriptorForKey("Common.ac_expandall_icon"));

        mCollapseAllAction = new Action() {
            @Override
            public void run() {
                mTreeViewer.collapseAll();
            }
        };

        mCollapseAllAction.setText(Messages.getString("Common.ac_collapseall_text"));
        mCollapseAllAction.setToolTipText(Messages.getString("Common.ac_collapseall_tooltip"));
        mCollapseAllAction.setImageDescriptor(mMessages.getImageDescriptorForKey("Common.ac_collapseall_icon"));
    }
}
