/*
 * Shows the test users in a flat, multi-column tree and lets the user delete them or mark one as
 * current. Rows come from the shared TestUserHandler, and labels come from TestUsersColums, with
 * the current user drawn in bold. createPartControl builds the viewer and columns, then creates
 * the actions that the menus and toolbar add. It also registers listeners with the handler, the
 * server descriptor registry, the selection service and the operation history; dispose removes
 * them. Deletions run as SetTestUserOperations in the shared operation history under this view's
 * undo context, and history events for those operations refresh the viewer.
 */
package de.dorrevia.mtext.workbench.testuser.views;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IDescriptorChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TreeColumnsListener;
import de.dorrevia.mtext.workbench.testuser.ITestUserChangeListener;
import de.dorrevia.mtext.workbench.testuser.Messages;
import de.dorrevia.mtext.workbench.testuser.TestUserHandler;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;
import de.dorrevia.mtext.workbench.testuser.model.TestUser;
import de.dorrevia.mtext.workbench.testuser.operations.SetTestUserOperation;

import java.util.Iterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view listing the test users. The current test user is shown in bold; users can be deleted or set as current.
 */

public class TestUsersView extends ViewPart implements IOperationHistoryListener, ITestUserChangeListener
{

    /**
     * The ID of the view as specified by the extension.
     */
    public static final String ID = "de.dorrevia.mtext.workbench.testuser.views.TestUsersView";

    /**
     * Created in createPartControl; the actions, listeners and refresh all assume it already
     * exists.
     */
    private TreeViewer mTreeViewer;

    private Action mActionRemoveItem;

    private Action mActionSetAsCurrent;

    /**
     * Must exist before initColumns runs, because every column registers this object as its
     * listener.
     */
    private TreeColumnsListener mColumnsListener;

    private Tree mTree;

    private Messages mMessages;

    /**
     * Set in createPartControl; connectUndoRedoHandler does nothing while it is still null.
     */
    private ObjectUndoContext mUndoContext;

    /*
     * The content provider class is responsible for providing the test users to the view.
     */

    class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider
    {
        public void inputChanged(Viewer v, Object oldInput, Object newInput)
        {
        }

        public void dispose()
        {
        }

        /**
         * Ignores the input object and reads the handler's list fresh each time, so a viewer
         * refresh picks up added or removed users.
         */
        public Object[] getElements(Object parent)
        {
            return getTestUserHandler().getTestUserList().getItems().toArray();
        }

        public Object[] getChildren(Object parentElement)
        {
            return null;
        }

        public Object getParent(Object element)
        {
            return null;
        }

        /**
         * Every row is a leaf, so the tree behaves as a flat table and the null children and
         * parent are never needed for navigation.
         */
        public boolean hasChildren(Object element)
        {
            return false;
        }
    }

    /**
     * Returns a new column definition on each call; initColumns calls it once per array it reads.
     */
    protected AbstractViewColumns getColumns()
    {
        return new TestUsersColums();
    }

    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider
    {
        public String getColumnText(Object element, int columnIndex)
        {
            // Shares the text function with TestUserSorter, so what a cell shows and how its
            // column sorts cannot drift apart.
            return TestUsersColums.getDataForColumnText(element, columnIndex);
        }

        public Image getColumnImage(Object obj, int index)
        {
            // Only the state column gets an icon. It uses the same file-info test as the cached
            // column, showing the cached icon when an entry exists and the plain one otherwise.
            if (index == 0)
            {
                if (!(obj instanceof TestUser))
                    return null;
                
                TestUser user = (TestUser) obj;
                if (TestUsersView.this.getTestUserHandler().getTestUserInformationList().getTestUserFileInfo(user) != null)
                    return TestUserPlugin.getImage(Messages.getString("TestUsersView.testuser_cached_img"));
                else
                    return TestUserPlugin.getImage(Messages.getString("TestUsersView.testuser_img"));
            }
            
            // All other columns fall through to getImage, which returns null, so they show no
            // image.
            return getImage(obj);
        }

        public Image getImage(Object obj)
        {
            return null;
        }

        public Font getFont(Object elem)
        {
            // changes the current item font to bold type
            Font font;
            // Asked per row, so moving the current user takes effect on the next viewer refresh.
            // With no current user, equals(null) is false under the equals contract, so every row
            // gets the default font.
            TestUser user = TestUsersView.this.getTestUserHandler().getTestUserList().getCurrentUser();
            if (elem.equals(user))
                font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            else
                font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);

            return font;
        }
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent)
    {
        // MULTI allows several rows to be selected; deleteSelectedUsers acts on all of them, while
        // setAsCurrent uses only the first.
        mTreeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

        mTreeViewer.setContentProvider(new ViewContentProvider());
        mTreeViewer.setLabelProvider(new ViewLabelProvider());
        mTreeViewer.setSorter(new ViewerSorter());
        // The site only serves as a non-empty input; the content provider never reads it.
        mTreeViewer.setInput(getViewSite());

        mTree = mTreeViewer.getTree();
        mTree.setLinesVisible(true);
        mTree.setHeaderVisible(true);

        // Registered for the whole workbench window; selectionChanged drops events whose source is
        // not a TestUsersView.
        this.getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(mSelectionListener);

        mColumnsListener = new TreeColumnsListener(mTreeViewer, getColumns())
        {
            @Override
            public void setSortingCallback(int columnIndex, int dir)
            {
                // The base class handles the sorting; this override also sets the tree's
                // sort-direction indicator to match.
                super.setSortingCallback(columnIndex, dir);

                mTree.setSortDirection(dir);
            }
        };
        // Runs after mColumnsListener is assigned, since each new column attaches that listener.
        this.initColumns();

        // makeActions must come first: the menu and toolbar fill methods add the action fields,
        // which would still be null otherwise.
        this.makeActions();
        this.hookContextMenu();
        this.hookDoubleClickAction();
        this.contributeToActionBars();

        mUndoContext = new ObjectUndoContext(this, "TestUsers title");
        // Must follow creation of mUndoContext, or no undo and redo handlers are installed.
        connectUndoRedoHandler();
        getOperationHistory().addOperationHistoryListener(this);

        // These two registrations are reversed in dispose; refresh then shows the current list
        // once all wiring is in place.
        getTestUserHandler().addTestUserChangeListener(this);
        ControlCenterPlugin.getDefault().getServerDescriptorRegistry().addDescriptorChangeListener(mDescriptorChangeListener);
        this.refresh();
    }

    private final DescriptorChangeListener mDescriptorChangeListener = new DescriptorChangeListener();

    private final class DescriptorChangeListener implements IDescriptorChangeListener
    {
        /**
         * Connection events are ignored; only descriptor changes trigger a refresh.
         */
        public void descriptorConnection(IServerDescriptor serverDesc)
        {
        }

        /**
         * Server names in the server column are resolved from descriptors, so a changed descriptor
         * needs new labels.
         */
        public void descriptorChanged(IServerDescriptor serverDesc)
        {
            // update labels
            TestUsersView.this.refresh();
        }
    }

    private void hookDoubleClickAction()
    {
        mTreeViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                // Double-clicking a row does the same as the Set as current action, using the
                // first selected row.
                setAsCurrent();
            }
        });
    }

    private IOperationHistory getOperationHistory()
    {
        // The history is shared through the control center plugin, so operations run by other
        // parts show up in historyNotification too.
        return ControlCenterPlugin.getDefault().getMUserOperations().getOperationHistory();
    }

    private void hookContextMenu()
    {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each display and rebuilt by fillContextMenu.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener()
        {
            public void menuAboutToShow(IMenuManager manager)
            {
                TestUsersView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(mTreeViewer.getControl());
        mTreeViewer.getControl().setMenu(menu);
        // Registration lets other plug-ins add entries at the additions separator that
        // fillContextMenu adds.
        getSite().registerContextMenu(menuMgr, mTreeViewer);
    }

    private void contributeToActionBars()
    {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalPullDown(IMenuManager manager)
    {
        manager.add(mActionRemoveItem);
    }

    private void fillContextMenu(IMenuManager manager)
    {
        manager.add(mActionRemoveItem);
        manager.add(mActionSetAsCurrent);

        // Other plug-ins can contribute there actions here
        manager.add(new Separator("additions"));
    }

    private void fillLocalToolBar(IToolBarManager manager)
    {
        manager.add(mActionRemoveItem);
        manager.add(mActionSetAsCurrent);
    }

    private void makeActions()
    {
        mActionRemoveItem = new Action()
        {
            public void run()
            {
                deleteSelectedUsers();
            }
        };

        mActionRemoveItem.setText(Messages.getString("TestUsersView.Delete"));
        mActionRemoveItem.setToolTipText(Messages.getString("TestUsersView.Delete_tool")); //$NON-NLS-1$
        mActionRemoveItem.setImageDescriptor(getImageDescriptor("TestUsersView.Delete_img")); //$NON-NLS-1$
        // Both actions start enabled; selectionChanged adjusts them once this view reports a
        // selection.
        mActionRemoveItem.setEnabled(true);

        mActionSetAsCurrent = new Action()
        {
            public void run()
            {
                setAsCurrent();
            }
        };

        mActionSetAsCurrent.setText(Messages.getString("TestUsersView.set_as_current"));
        mActionSetAsCurrent.setToolTipText(Messages.getString("TestUsersView.set_as_current_tool")); //$NON-NLS-1$
        mActionSetAsCurrent.setImageDescriptor(getImageDescriptor("TestUsersView.set_as_current_img")); //$NON-NLS-1$
        mActionSetAsCurrent.setEnabled(true);
    }

    /**
     * Changes the current user directly through the handler, not through the operation history, so
     * this change is not on the view's undo stack. The refresh moves the bold font to the new row.
     */
    protected void setAsCurrent()
    {
        ISelection selection = mTreeViewer.getSelection();
        if (!selection.isEmpty() && selection instanceof IStructuredSelection)
        {
            TestUser user = (TestUser) ((IStructuredSelection) selection).getFirstElement();
            getTestUserHandler().setCurrentTestUser(user);
            refresh();
        }
    }

    /**
     * Executes one operation per selected user, so each deletion is its own undo step. Selected
     * objects that are not TestUser are skipped. A failure for one user shows an error message and
     * the loop continues with the rest.
     */
    protected void deleteSelectedUsers()
    {
        ISelection selection = mTreeViewer.getSelection();
        if (selection.isEmpty() || !(selection instanceof IStructuredSelection))
            return;

        for (Iterator<?> iter = ((IStructuredSelection) selection).iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            if (obj instanceof TestUser)
            {
                SetTestUserOperation operation = new SetTestUserOperation(false, (TestUser) obj);
                // Adding the view's context makes the undo and redo handlers installed in
                // connectUndoRedoHandler offer this operation.
                operation.addContext(mUndoContext);
                try
                {
                    // No progress monitor is given and the view itself is passed as the info
                    // argument. The viewer is refreshed from historyNotification, not here.
                    getOperationHistory().execute(operation, null, this);
                }
                catch (ExecutionException e)
                {
                    CommonPlugin.errorMessage(getClass(), Messages.getString("TestUsersView.Warning"), e.getLocalizedMessage()); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus()
    {
        mTreeViewer.getControl().setFocus();
    }

    /**
     * Binds the workbench's global Undo and Redo to this view's context while the view is active,
     * so they act only on operations carrying mUndoContext.
     */
    void connectUndoRedoHandler()
    {
        if (mUndoContext != null)
        {
            IActionBars actionBars = getViewSite().getActionBars();

            UndoActionHandler undoAction = new UndoActionHandler(this.getSite(), mUndoContext);
            RedoActionHandler redoAction = new RedoActionHandler(this.getSite(), mUndoContext);
            actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
            actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
        }
    }

    /**
     * Tags every SetTestUserOperation seen in the history with this view's context, including
     * operations executed by other parts, so they appear in this view's undo and redo. Events
     * before execute, undo or redo, and removal events, only tag the operation. Every other event
     * type, such as done, undone or redone, reaches the loop, finds the context just added, and
     * refreshes the viewer once.
     */
    public void historyNotification(final OperationHistoryEvent event)
    {
        if (!(event.getOperation() instanceof SetTestUserOperation))
            return;

        SetTestUserOperation operation = (SetTestUserOperation) event.getOperation();
        operation.addContext(mUndoContext);
        switch (event.getEventType())
        {
        case OperationHistoryEvent.ABOUT_TO_EXECUTE:
        case OperationHistoryEvent.ABOUT_TO_UNDO:
        case OperationHistoryEvent.ABOUT_TO_REDO:
        case OperationHistoryEvent.OPERATION_REMOVED:
        {
            break;
        }
        default:
        {
            for (IUndoContext undocontext : operation.getContexts())
            {
                if (undocontext.equals(mUndoContext))
                {
                    refresh();
                    break;
                }
            }
        }
        }
    }

    /**
     * Kept in a field so dispose can remove the same instance it registered.
     */
    private ISelectionListener mSelectionListener = new ISelectionListener()
    {
        public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection)
        {
            TestUsersView.this.selectionChanged(sourcepart, selection);
        }
    };

    /**
     * Reads three parallel arrays and creates one tree column per name at position i. Example: i =
     * 1 creates the server name column with width 200. A width above zero makes the column
     * movable. The column is created with CENTER style and then aligned LEFT. Each column feeds
     * header clicks and resize or move events to mColumnsListener. A null width entry would throw
     * a NullPointerException when unboxed.
     */
    protected void initColumns()
    {
        String[] colNames = getColumns().getColumnNames();
        Image[] colImages = getColumns().getColumnImages();
        Integer[] colWidth = getColumns().getColumnWidths();

        for (int i = 0; i < colNames.length; i++)
        {
            TreeColumn col = new TreeColumn(mTree, SWT.CENTER, i);
            col.setImage(colImages[i]);
            col.setText(colNames[i]);
            int width = (int) colWidth[i];
            col.setWidth(width);
            col.setMoveable(width > 0);
            col.setAlignment(SWT.LEFT);
            col.addListener(SWT.Selection, mColumnsListener);
            col.addControlListener(mColumnsListener);
        }
    }

    private void refresh()
    {
        // Re-reads elements and all labels, which also updates the bold current user and the
        // cached icons.
        mTreeViewer.refresh();
    }

    private TestUserHandler getTestUserHandler()
    {
        return TestUserPlugin.getDefault().getTestUserHandler();
    }

    protected ImageDescriptor getImageDescriptor(String key)
    {
        // The key is first resolved to an image name through the message bundle, then turned into
        // a descriptor by the lazily created Messages instance.
        return getUserMessages().getImageDescriptor(Messages.getString(key));
    }

    protected Messages getUserMessages()
    {
        // Created on first use and then reused for every later image lookup.
        if (mMessages == null)
            mMessages = new Messages();
        return mMessages;
    }

    public void dispose()
    {
        // Unregistering stops handler, server descriptor, selection and operation history callbacks
        // from reaching a disposed view.
        getTestUserHandler().removeTestUserChangeListener(this);
        ControlCenterPlugin.getDefault().getServerDescriptorRegistry().removeDescriptorChangeListener(mDescriptorChangeListener);

        this.getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(mSelectionListener);
        getOperationHistory().removeOperationHistoryListener(this);
        // The superclass is disposed only after all listeners are removed.
        super.dispose();
    }

    // from ITestUserChangeListener
    @Override
    public void updateRolesUsersProposals()
    {
    }

    @Override
    public void testUsersReloaded()
    {
        // The whole list may have changed, so the viewer re-reads it.
        refresh();
    }

    @Override
    public void testUserUpdated(TestUser testUser)
    {
        // Refreshes all rows rather than only the updated user.
        refresh();
    }

    public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection)
    {
        // Selections from other parts are ignored, so the action states follow this view's
        // selection only.
        if (!(sourcepart instanceof TestUsersView))
            return;

        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            int cnt = structuredSelection.size();
            // Delete needs at least one row, while Set as current needs exactly one. For example,
            // selecting three rows enables Delete and disables Set as current.
            mActionRemoveItem.setEnabled(cnt > 0);
            mActionSetAsCurrent.setEnabled(cnt == 1);
        }
    }
}
