/*
 * Shows the active server's folder tree (document root, project root and ContentHub root) in a
 * virtual, lazily filled tree, and reloads it through refreshFolderTree whenever the server
 * changes or an activation ends. Selecting a folder can bring a documents view or a ContentHub
 * view to the front when both share one stack, and a ContentHub root with an OAuth error asks for
 * static tokens. The context menu action for ContentHub folders sends a GET_ALL_BRANCHES request
 * and shows a checkable host, repo and branch tree; the checked branches are added to the
 * ContentHub root folder. Tokens and offline mode are read from ContentHubViewCache.INSTANCE, and
 * mSelectedFolder passes the last selection from the selection listener to the context menu.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.client.impl.activation.ContentHubFolderImpl;
import de.dorrevia.mtext.client.impl.activation.ContentHubRootFolderImpl;
import de.dorrevia.mtext.client.impl.activation.ContentHubViewCache;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubGitBranch;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.ContentHubStaticTokenDialog;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * View showing the folder tree of the active server, including the ContentHub folders.
 *
 */
public class FolderView extends AbstractActiveServerView {

    /**
     * id of the view
     */
    public static final String FOLDER_VIEW_ID = "de.dorrevia.mtext.workbench.controlcenter.views.FolderView";

    /**
     * Used once, to warn when switchView cannot open a view.
     */
    private static final Log LOG = LogFactory.getLog(FolderView.class);

    /**
     * Package-visible main viewer. It is null before createPartControl and after dispose;
     * refreshFolderTree and setSelectedFolder check for that and do nothing, but setFocus and
     * getSelectedFolders dereference it directly.
     */
    TreeViewer mTreeViewer;

    private Action mExpandAllAction;
    private Action mCollapseAllAction;
    private Action mDoubleClickAction;
    private Action mActionRefreshFolderTree;
    private Action mShowAllBranchesAction;
    private Action mFolderSearchAction;
    /**
     * First element of the latest tree selection, written by the selection listener. It is set
     * before the null check, so an empty selection stores null. fillContextMenu reads it each time
     * the menu opens to decide whether to offer the branch action.
     */
    private Object mSelectedFolder;

    /**
     * Builds no widgets; the viewer and actions are created in createPartControl.
     */
    public FolderView() {

    }

    /**
     * Sorts the folder tree by name.
     */
    public class NameSorter extends ViewerSorter {
    }

    /**
     * Clearing the viewer reference makes any later runnable from refreshFolderTree or
     * setSelectedFolder skip the viewer work.
     */
    @Override
    public void dispose() {
        super.dispose();
        mTreeViewer = null;
    }

    /**
     *
     *
     * This is a callback that will allow us to create the viewer and initialize
     * it. parent the parent composite.
     */
    public void createPartControl(Composite parent) {
        HelpIds.setHelpContextId(parent, "ID_FolderView");

        // SWT.VIRTUAL together with the lazy content provider creates tree items only as they are
        // needed. Hash lookup lets the viewer find the item for an element without walking the
        // tree, which setSelection and refresh rely on.
        mTreeViewer = new TreeViewer(parent,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
        mTreeViewer.setUseHashlookup(true);
        mTreeViewer.setContentProvider(new FolderViewLazyContentProvider(
                mTreeViewer, this, true, true));
        mTreeViewer.setLabelProvider(new FolderViewLabelProvider());
        mTreeViewer.setSorter(new NameSorter());
        // Publishing the viewer as the site's selection provider lets other workbench parts listen
        // to folder selections.
        getSite().setSelectionProvider(mTreeViewer);

        // viewer needs to be fully filled when the following methods are called
        hookDoubleClickAction();
        // The actions must exist before hookContextMenu and contributeToActionBars, because those
        // add the action fields, which stay null until now. hookDoubleClickAction may run earlier
        // because its listener reads mDoubleClickAction only when a double click happens.
        makeActions();
        hookContextMenu();
        contributeToActionBars();

        // The first full refresh also sets the viewer input, so the tree stays empty until this
        // call.
        refreshFolderTree(true, true, true);

        /*
         * Create the listener for this viewer to change viewers automatically
         * when there are ContentHub operations
         */
        mTreeViewer.addSelectionChangedListener(event -> {
            // No active window or page, for example while the workbench is shutting down, means
            // there is nothing to switch, so the event is ignored.
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

            if (window == null) {
                return;
            }

            IWorkbenchPage page = window.getActivePage();

            if (page == null) {
                return;
            }

            ISelection selection = event.getSelection();

            if (selection instanceof TreeSelection treeSelection) {
                mSelectedFolder = treeSelection.getFirstElement();
                if (mSelectedFolder == null) {
                    return;
                }

                // findView returns null for a view that is not open on the page. Each later branch
                // handles that case.
                IViewPart documentsView = page.findView(
                        "de.dorrevia.mtext.workbench.controlcenter.views.DocumentsView");
                IViewPart contentHubView = page.findView(
                        "de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView");

                boolean contentHubFolderSelected = mSelectedFolder instanceof ContentHubFolderImpl
                        || mSelectedFolder instanceof ContentHubRootFolderImpl;

                if (mSelectedFolder instanceof ContentHubRootFolderImpl) {
                    ContentHubRootFolderImpl contentHubRootFolderImpl = (ContentHubRootFolderImpl) mSelectedFolder;

                    // A root that failed with an OAuth error asks for static tokens every time it
                    // is selected. OK stores the entered tokens in the shared cache. In both cases
                    // only the ContentHub subtree is then reloaded, so the root can try again with
                    // the new tokens.
                    if (contentHubRootFolderImpl.isOAuthException()) {
                        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getShell();
                        ContentHubStaticTokenDialog dialog = new ContentHubStaticTokenDialog(shell,
                                contentHubRootFolderImpl.getGitRepos(), null);

                        if (dialog.open() == Window.OK) {
                            ContentHubViewCache.INSTANCE.addStaticAccessTokens(
                                    dialog.getStaticTokens());
                        }
                        refreshFolderTree(false, false, true);
                    } else {
                        // Any other error recorded on the root is shown in a plain error box each
                        // time the root is selected.
                        String errorMessage = contentHubRootFolderImpl.getErrorMessage();

                        if (errorMessage != null) {
                            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                    .getShell();
                            MessageDialog.openError(shell, "Error", errorMessage);
                        }
                    }
                }

                // With the ContentHub view not open, selecting a ContentHub folder opens it.
                // documentsView may be null here, which switchView tolerates through its
                // instanceof checks.
                if (contentHubView == null && contentHubFolderSelected) {
                    switchView(page, selection, documentsView, contentHubView,
                            "de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView");
                    return;
                }

                // Every case below needs both views open.
                if (contentHubView == null || documentsView == null) {
                    return;
                }

                // Only switch when both views share the same stack
                if (!checkIfViewAreInSameTab(page, documentsView, contentHubView)) {
                    return;
                }

                // A switch happens only when the visible view does not match the selection. With
                // the documents view on top and a ContentHub folder picked, the ContentHub view is
                // shown; with the ContentHub view on top and an ordinary folder picked, the
                // documents view is shown. Otherwise the views stay as they are.
                boolean isDocumentsViewVisible = page.isPartVisible(documentsView);
                boolean isContentHubViewVisible = page.isPartVisible(contentHubView);

                if (isDocumentsViewVisible && contentHubFolderSelected) {
                    switchView(page, selection, documentsView, contentHubView,
                            "de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView");
                } else if (isContentHubViewVisible && !contentHubFolderSelected) {
                    switchView(page, selection, documentsView, contentHubView,
                            "de.dorrevia.mtext.workbench.controlcenter.views.DocumentsView");
                }
            }
        });
    }

    /**
     * showView opens or brings forward the requested view, and its result replaces the matching
     * local reference. Both views, not only the shown one, then get selectionChanged with this
     * view as source, so the hidden one also tracks the selection. A PartInitException is only
     * logged; the user sees no dialog.
     */
    private void switchView(IWorkbenchPage page, ISelection selection,
            IViewPart documentsView, IViewPart contentHubView,
            String viewID) {
        try {
            if ("de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView".equals(viewID)) {
                contentHubView = page.showView(viewID);
            } else if ("de.dorrevia.mtext.workbench.controlcenter.views.DocumentsView".equals(viewID)) {
                documentsView = page.showView(viewID);
            }

            if (documentsView instanceof AbstractActiveServerColumnsView) {
                ((AbstractActiveServerColumnsView) documentsView).selectionChanged(this,
                        selection);
            }

            if (contentHubView instanceof AbstractActiveServerColumnsView) {
                ((AbstractActiveServerColumnsView) contentHubView).selectionChanged(this,
                        selection);
            }

        } catch (PartInitException e) {
            LOG.warn("Could not show view: " + viewID);
        }
    }

    /**
     * Looks for documentsView among the views stacked with contentHubView. It returns false when
     * the documents view sits in another stack, which keeps the listener from switching tabs
     * across stacks.
     */
    private static boolean checkIfViewAreInSameTab(IWorkbenchPage page,
            IViewPart documentsView, IViewPart contentHubView) {
        boolean viewsInSameTab = false;

        for (IViewPart view : page.getViewStack(contentHubView)) {
            if (view == documentsView) {
                viewsInSameTab = true;
                break;
            }
        }
        return viewsInSameTab;
    }

    private void hookContextMenu() {
        // Remove-all-when-shown clears the menu before every display, so fillContextMenu rebuilds
        // it and the branch entry always follows the current mSelectedFolder.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                FolderView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(mTreeViewer.getControl());
        mTreeViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other plug-ins contribute to the MB_ADDITIONS
        // group added in fillContextMenu.
        getSite().registerContextMenu(menuMgr, mTreeViewer);
    }

    private void contributeToActionBars() {
        // The global handlers route the workbench Refresh and Find commands to this view's refresh
        // and search actions while the view is active.
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
        bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshFolderTree);
        bars.setGlobalActionHandler(ActionFactory.FIND.getId(), mFolderSearchAction);
    }

    /**
     * The view's pull-down menu offers only expand all and collapse all.
     */
    private void fillLocalPullDown(IMenuManager manager) {
        manager.add(mExpandAllAction);
        manager.add(mCollapseAllAction);
        manager.add(new Separator());
    }

    /**
     * The menu is rebuilt on each opening. The branch entry and its separator come first, and only
     * for ContentHub folders; refresh and search are always present.
     */
    private void fillContextMenu(IMenuManager manager) {
        // show all branches is only offered for ContentHub folders
        if (mSelectedFolder instanceof ContentHubFolderImpl
                || mSelectedFolder instanceof ContentHubRootFolderImpl) {
            manager.add(mShowAllBranchesAction);
            manager.add(new Separator());
        }

        // Other plug-ins can contribute their actions here
        manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        manager.add(new Separator());
        manager.add(mActionRefreshFolderTree);
        manager.add(new Separator());
        manager.add(mFolderSearchAction);
    }

    /**
     * Toolbar order: refresh, then expand and collapse, then search, each group split by a
     * separator.
     */
    private void fillLocalToolBar(IToolBarManager manager) {
        manager.add(mActionRefreshFolderTree);
        manager.add(new Separator());
        manager.add(mExpandAllAction);
        manager.add(mCollapseAllAction);
        manager.add(new Separator());
        manager.add(mFolderSearchAction);
    }

    private void makeActions() {
        mExpandAllAction = new Action() {
            @Override
            public void run() {
                mTreeViewer.expandAll();
            }
        };
        // Text, tooltip and icon path all come from message keys; the icon path is turned into a
        // descriptor by the inherited getImageDescriptor.
        mExpandAllAction.setText(
                Messages.getString(
                        "Common.ac_expandall_text"));
        mExpandAllAction.setToolTipText(
                Messages.getString(
                        "Common.ac_expandall_tooltip"));
        mExpandAllAction.setImageDescriptor(getImageDescriptor(
                Messages.getString(
                        "Common.ac_expandall_icon")));

        mCollapseAllAction = new Action() {
            @Override
            public void run() {
                mTreeViewer.collapseAll();
            }
        };
        mCollapseAllAction.setText(
                Messages.getString(
                        "Common.ac_collapseall_text"));
        mCollapseAllAction.setToolTipText(
                Messages.getString(
                        "Common.ac_collapseall_tooltip"));
        mCollapseAllAction.setImageDescriptor(getImageDescriptor(
                Messages.getString(
                        "Common.ac_collapseall_icon")));

        // Gets text but no icon. updateUI disables it in offline mode.
        mShowAllBranchesAction = new Action() {

            @Override
            public void run() {
                showSelectBranchDialog();
            }

        };
        mShowAllBranchesAction.setText(Messages.getString(
                "FolderView.ac_show_all_branches_text"));

        // Double-clicking an expandable AbstractFolder opens or closes it one level. Any other
        // element is ignored. The cast is safe because a TreeViewer selection is always
        // structured.
        mDoubleClickAction = new Action() {
            @Override
            public void run() {
                ISelection selection = mTreeViewer.getSelection();
                Object obj = ((IStructuredSelection) selection).getFirstElement();

                if (obj instanceof AbstractFolder
                        && mTreeViewer.isExpandable(obj)) {
                    if (mTreeViewer.getExpandedState(obj)) {
                        mTreeViewer.collapseToLevel(obj, 1);
                    } else {
                        mTreeViewer.expandToLevel(obj, 1);
                    }
                }
            }
        };
        // A full reload of all three folder trees, also bound to the global Refresh command.
        mActionRefreshFolderTree = new RefreshAction() {
            @Override
            public void run() {
                refreshFolderTree(true, true, true);
            }
        };

        // The search action receives the viewer it works on and is bound to the global Find
        // command.
        mFolderSearchAction = new FolderSearchAction(mTreeViewer);
        mFolderSearchAction.setText(Messages.getString("FolderView.SearchActionName"));
        mFolderSearchAction.setToolTipText(Messages.getString("FolderView.SearchActionTooltip"));
        mFolderSearchAction.setImageDescriptor(
                getImageDescriptor(Messages.getString("FolderView.SearchActionIcon")));
    }

    /**
     * The listener delegates to mDoubleClickAction, which keeps double click and any other trigger
     * of that action on the same behaviour.
     */
    private void hookDoubleClickAction() {
        mTreeViewer
                .addDoubleClickListener(new IDoubleClickListener() {
                    public void doubleClick(DoubleClickEvent event) {
                        mDoubleClickAction.run();
                    }
                });
    }

    /**
     * Needs a created, not yet disposed view, since mTreeViewer is not checked here.
     */
    public void setFocus() {
        mTreeViewer.getControl().setFocus();
    }

    /**
     * Methods to handle the selection of branches
     */

    private void showSelectBranchDialog() {
        // The active server must be an MTextImpl, since the cast requires it. One GET_ALL_BRANCHES
        // task is sent, carrying the cached static tokens when any exist and the cached offline
        // flag.
        MTextImpl mtext = (MTextImpl) getMTextActivationServer();
        MTextRequestData data = mtext.newRequestData();
        TaskContentHubOperationData taskData = new TaskContentHubOperationData();
        taskData.setRequestTypeId(
                ContentHubServerRequestInfo.RequestType.GET_ALL_BRANCHES.getRequestTypeId());
        if (ContentHubViewCache.INSTANCE.getStaticAccessTokens() != null) {
            taskData.setStaticTokens(ContentHubViewCache.INSTANCE.getStaticAccessTokens());
        }
        taskData.setOfflineMode(ContentHubViewCache.INSTANCE.isOfflineMode());
        data.addTaskData(taskData);

        // The request runs synchronously in the calling thread, so the UI waits for the server's
        // answer.
        TaskResultSet resultSet = mtext.execute(data);

        // A null or empty result set ends the action silently.
        if (resultSet != null && resultSet.getCount() != 0) {
            TaskResultContentHubOperation result = (TaskResultContentHubOperation) resultSet
                    .getResult(0);

            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

            // Return code 4 asks for static tokens for the listed repos and then retries. Code 5
            // is handed to ContentHubViewServerCommunication, and code 3 shows the git-mode-needed
            // message. Any other non-zero code shows an error dialog, and 0 opens the branch
            // selection dialog.
            if (result.getReturnCode() == 4) {
                showStaticTokenDialog(shell, result.getGitRepos());
            } else if (result
                    .getReturnCode() == 5) {
                ContentHubViewServerCommunication.handleGitStaticTokenUnauthorizedException(result,
                        shell);
            } else if (result.getReturnCode() == 3) {
                MessageDialog.openInformation(shell,
                        Messages.getString("ContentHubView.git_mode_needed_error_title"),
                        Messages.getString("ContentHubView.git_mode_needed_error_text"));
            } else if (result.getReturnCode() != 0) {
                String error = result.getError();

                // Only the first line of the error is split on ": ", with limit -1. Example:
                // "Failed: repo gone\ndetails" gives ["Failed", "repo gone"], so the status reads
                // "repo gone", the dialog message "Failed", and the full text is passed as
                // details. Without ": " both use the whole first line, and a third part such as in
                // "a: b: c" is dropped.
                int firstLineEnd = error.indexOf("\n");
                String[] messages = (firstLineEnd >= 0 ? error.substring(0, firstLineEnd) : error)
                        .split(": ", -1);
                Status status = new Status(IStatus.ERROR,
                        ContentHubViewServerCommunication.class,
                        messages.length > 1 ? messages[1] : messages[0], null);
                ErrorDialog errorDialog = new ContentHubViewErrorDialog(shell,
                        "Error",
                        messages[0], status, IStatus.ERROR, error);
                errorDialog.open();
            } else {
                // The constructor takes the message before the title, matching the argument order
                // here.
                FolderViewSelectBranchToShowDialog dialog = new FolderViewSelectBranchToShowDialog(
                        shell, Messages.getString("FolderView.show_all_branches_dialog_text"),
                        Messages.getString("FolderView.show_all_branches_dialog_title"),
                        result.getAllBranches());

                int pressedButton = dialog.open();

                // On OK the checked branches, grouped by host type and repo, are added to the
                // ContentHub root held by the content provider, and only the ContentHub subtree is
                // reloaded. If that root is not a ContentHubRootFolderImpl, the choice is
                // discarded.
                if (pressedButton == Window.OK) {
                    Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> checkedBranches = dialog
                            .getCheckedBranches();
                    FolderViewLazyContentProvider folderViewLazyContentProvider = (FolderViewLazyContentProvider) mTreeViewer
                            .getContentProvider();
                    RootFolder rootFolder = folderViewLazyContentProvider.getContentHubRootFolder();

                    if (rootFolder instanceof ContentHubRootFolderImpl contentHubRootFolder) {
                        contentHubRootFolder.addBranches(checkedBranches);
                        // setDeleteAllContentHubFolders(false) is set together with the added
                        // branches, right before the ContentHub subtree is reloaded.
                        contentHubRootFolder.setDeleteAllContentHubFolders(false);
                        refreshFolderTree(false, false, true);
                    }
                } else if (pressedButton == Window.CANCEL) {
                    refreshFolderTree(false, false, true);
                    tryToRefreshContentHubView();
                }
            }
        }

    }

    /**
     * This method tries to refresh the ContentHubView if it is opened
     */
    private static void tryToRefreshContentHubView() {
        // Each missing piece (window, page or an open ContentHubView) ends the method silently.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            return;
        }

        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return;
        }

        IViewPart contentHubView = page.findView(
                "de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView");

        if (contentHubView instanceof ContentHubView) {
            ((ContentHubView) contentHubView).refreshView();
        }
    }

    /**
     * OK stores the entered tokens in the shared cache and calls showSelectBranchDialog again. If
     * the server still answers with code 4, the user lands here once more, until the tokens work
     * or the dialog is cancelled. Cancel ends the flow.
     */
    private void showStaticTokenDialog(Shell shell, List<GitRepoFQN> oAuthRepos) {
        ContentHubStaticTokenDialog dialog;
        dialog = new ContentHubStaticTokenDialog(shell, oAuthRepos, null);
        boolean showSelectBranchDialog = true;

        if (dialog.open() == Window.OK) {
            ContentHubViewCache.INSTANCE.addStaticAccessTokens(dialog.getStaticTokens());
        } else {
            showSelectBranchDialog = false;
        }

        if (showSelectBranchDialog) {
            showSelectBranchDialog();
        }
    }

    /**
     * The guard covers refreshes that run before makeActions has created the action. After every
     * refresh the branch action follows the cached offline mode: disabled offline, enabled
     * otherwise.
     */
    private void updateUI() {
        if (mShowAllBranchesAction != null) {
            mShowAllBranchesAction.setEnabled(ContentHubViewCache.INSTANCE.isOfflineMode() == false);
        }
    }

    /**
     * Refreshes the folder tree of this view.
     */

    public void refreshFolderTree(final boolean refreshDocumentTree,
            final boolean refreshProjectTree, final boolean refreshContentHubTree) {
        // The flags choose which root folders are refreshed before the input is set again. The
        // input is always reset, even with all flags false. The ContentHub root is only available
        // from an MTextActivationServerImpl. updateUI runs even when the viewer is already gone.
        Runnable r = new Runnable() {
            public void run() {
                if (mTreeViewer != null) {
                    MTextActivationServer mtext = getMTextActivationServer();

                    if (mtext != null) {
                        if (refreshDocumentTree) {
                            AbstractFolder folder = mtext.getRootFolder();

                            if (folder != null) {
                                folder.refresh();
                            }
                        }

                        if (refreshProjectTree) {
                            AbstractFolder folder = mtext.getProjectRootFolder();

                            if (folder != null) {
                                folder.refresh();
                            }
                        }

                        if (refreshContentHubTree && mtext instanceof MTextActivationServerImpl) {
                            AbstractFolder folder = ((MTextActivationServerImpl) mtext)
                                    .getContentHubRootFolder();

                            if (folder != null) {
                                folder.refresh();
                            }
                        }

                        // Setting the server as input rebuilds the lazy tree from the refreshed
                        // root folders.
                        mTreeViewer.setInput(mtext);
                    } else {
                        // With no active server the view site becomes the input and the selection
                        // is cleared.
                        mTreeViewer.setInput(getViewSite());
                        mTreeViewer.setSelection(null);
                    }

                    // do the refresh:
                    mTreeViewer.refresh();
                }

                updateUI();
            }
        };
        CommonPlugin.syncExec(r);
    }

    /**
     * Returns the selected folders of the folder view.
     */
    public List<AbstractFolder> getSelectedFolders() {
        // Returns null when the selection is not a TreeSelection. Otherwise it returns a list,
        // possibly empty, of the AbstractFolder elements in selection order; other elements are
        // skipped. The view must be created and not disposed.
        ISelection selection = mTreeViewer.getSelection();
        List<AbstractFolder> result = null;

        if (selection != null && selection instanceof TreeSelection) {
            TreeSelection treeSelection = (TreeSelection) selection;
            Iterator iterator = treeSelection.iterator();
            result = new ArrayList<AbstractFolder>();

            while (iterator.hasNext()) {
                Object object = iterator.next();

                if (object instanceof AbstractFolder) {
                    result.add((AbstractFolder) object);
                }
            }

            return result;
        }

        return result;
    }

    /**
     * The folder becomes the only selected element. The call does nothing once the view is
     * disposed.
     */
    public void setSelectedFolder(final Object folder) {
        Runnable r = new Runnable() {
            public void run() {
                if (mTreeViewer != null) {
                    mTreeViewer.setSelection(new StructuredSelection(new Object[]{folder}));
                }
            }
        };
        CommonPlugin.syncExec(r);
    }

    /**
     * @see AbstractActiveServerView#activeDescriptorChangedInternal(IServerDescriptor)
     */
    @Override
    public void activeDescriptorChangedInternal(
            IServerDescriptor activeServerDescriptor) {
        // A different active server needs a full reload of every folder tree.
        refreshFolderTree(true, true, true);
    }

    /**
     * @see AbstractActiveServerView#activeDescriptorUpdatedInternal(IServerDescriptor)
     */
    @Override
    public void activeDescriptorUpdatedInternal(
            IServerDescriptor activeServerDescriptor) {
        // An updated descriptor for the same server gets the same full reload.
        refreshFolderTree(true, true, true);
    }

    @Override
    public void activationEnd(MTextActivationServer sender,
            String packageName, String versionNumber, boolean result,
            String status) {
        // After an activation only the project and ContentHub trees are reloaded; the document
        // tree and the activation parameters are not used.
        refreshFolderTree(false, true, true);
    }

    /*
     * Dialog to select multiple branches in a tree of 3 levels:
     * - Level1: GitHost - Level2: GitRepo - Level3: Branches
     */
    private class FolderViewSelectBranchToShowDialog extends Dialog {

        /**
         * mAllBranches is the re-keyed input built by getInput and given to the content provider.
         * Its GitHostID and GitRepoID keys become the tree elements of the first two levels.
         * mCheckedBranches is filled only by okPressed and stays empty after a cancel.
         */
        Map<GitHostID, Map<GitRepoID, List<ContentHubGitBranch>>> mAllBranches;
        Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> mCheckedBranches = new HashMap<>();
        private String mMessage;
        private String mTitle;
        private Tree mTree;
        private TreeViewer mViewer;

        /**
         * The branch map is converted at once, before any widget exists.
         */
        public FolderViewSelectBranchToShowDialog(Shell parentShell, String message, String title,
                Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> allBranches) {
            super(parentShell);

            mMessage = message;
            mTitle = title;
            mAllBranches = getInput(allBranches);
        }

        /**
         * Each repo of each host type becomes a GitRepoID under a GitHostID that carries the type.
         * A host's repos are merged through compute. Hosts are equal by id alone, so the same host
         * id under two types ends up under one key, which keeps the first type seen. Each branch
         * list is sorted in place, which changes the caller's lists too.
         */
        private Map<GitHostID, Map<GitRepoID, List<ContentHubGitBranch>>> getInput(
                Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> allBranches) {

            Map<GitHostID, Map<GitRepoID, List<ContentHubGitBranch>>> input = new HashMap<>();

            for (Map.Entry<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> hostEntry : allBranches
                    .entrySet()) {
                GitHostType hostType = hostEntry.getKey();

                for (Map.Entry<GitRepoFQN, List<ContentHubGitBranch>> repoBranchesEntry : hostEntry
                        .getValue().entrySet()) {

                    Map<GitRepoID, List<ContentHubGitBranch>> repoMap = new HashMap<>();
                    GitHostID gitHostId = new GitHostID(repoBranchesEntry.getKey().getHostId(),
                            hostType);
                    GitRepoID gitRepoId = new GitRepoID(gitHostId,
                            repoBranchesEntry.getKey().getRepoId());

                    // Branches are sorted by lower-cased name, so "main", "Develop", "feature"
                    // becomes "Develop", "feature", "main".
                    Collections.sort(repoBranchesEntry.getValue(), (branch1,
                            branch2) -> branch1.getName().toLowerCase()
                                    .compareTo(branch2.getName().toLowerCase()));

                    repoMap.put(gitRepoId, repoBranchesEntry.getValue());

                    input.compute(gitHostId, (k, v) -> {
                        if (v == null) {
                            v = new HashMap<>();
                        }
                        v.putAll(repoMap);

                        return v;
                    });
                }

            }
            return input;
        }

        public Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> getCheckedBranches() {
            return mCheckedBranches;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.
         * Composite)
         */
        protected void createButtonsForButtonBar(Composite parent) {
            // OK is the default button, so Enter confirms the selection.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        protected boolean isResizable() {
            return true;
        }

        /**
         * Creates column i of the tree. The CENTER style is overridden by the LEFT alignment. A
         * column is movable only when its width is above zero. All three arrays are indexed by i,
         * so they must be at least as long as the name array.
         */
        protected void initColumn(String[] columnNames, Image[] columnImages,
                Integer[] columnWidths,
                int i) {
            TreeColumn column = new TreeColumn(mTree, SWT.CENTER | SWT.RESIZE, i);
            column.setImage(columnImages[i]);
            column.setText(columnNames[i]);
            int width = columnWidths[i];
            column.setWidth(width);
            column.setMoveable(width > 0);
            column.setAlignment(SWT.LEFT);
        }

        /**
         * Columns are created in array order, so index i in the arrays becomes column i of
         * getDataForColumnText.
         */
        protected void initColumns(String[] columnNames, Image[] columnImages,
                Integer[] columnWidths) {
            for (int i = 0; i < columnNames.length; i++) {
                initColumn(columnNames, columnImages, columnWidths, i);
            }
        }

        /**
         * Create the dialog's content. parent the parent composite
         *
         * @return the dialog area of the parent composite
         */
        protected Control createDialogArea(Composite parent) {
            // A single-column grid holds the message label, an empty spacer label and the tree,
            // with 8 pixels of side margin.
            Composite dialog = (Composite) super.createDialogArea(parent);
            GridLayout dialogLayout = new GridLayout(1, false);
            dialog.setLayout(dialogLayout);

            dialogLayout.marginLeft = 8;
            dialogLayout.marginRight = 8;

            // create label
            Label message = new Label(dialog, SWT.WRAP);
            message.setLayoutData(new GridData(SWT.NONE, SWT.TOP, true, false));
            message.setText(mMessage);

            // spacer
            new Label(dialog, SWT.NONE);

            // create tree & tree columns
            mViewer = new TreeViewer(dialog,
                    SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
            mTree = mViewer.getTree();

            GridData treeLayout = new GridData();
            // The hints are small starting sizes. The grab and fill flags let the tree take all
            // the space the dialog gets from getInitialSize.
            treeLayout.widthHint = convertWidthInCharsToPixels(60);
            treeLayout.heightHint = convertWidthInCharsToPixels(2);
            treeLayout.grabExcessVerticalSpace = true;
            treeLayout.grabExcessHorizontalSpace = true;
            treeLayout.horizontalAlignment = GridData.FILL;
            treeLayout.verticalAlignment = GridData.FILL;
            mTree.setLayoutData(treeLayout);

            // Toggling a checkbox spreads the new state down to the children and up to the
            // parents. Plainly selecting a branch row loads its last commit details when they are
            // not yet known.
            mTree.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (e.detail == SWT.CHECK) {
                        TreeItem item = (TreeItem) e.item;
                        boolean checked = item.getChecked();
                        checkItems(item, checked);
                    } else if (e.detail == SWT.NONE) {
                        Object data = e.item.getData();

                        if (data instanceof ContentHubGitBranch) {
                            ContentHubGitBranch branch = (ContentHubGitBranch) data;

                            // load the last commit details if they are not known yet
                            if (branch.getAuthor() == null
                                    || branch.getLastCommitMessage() == null
                                    || branch.getSha() == null
                                    || branch.getCommitter() == null
                                    || branch.getCommitDate() == 0
                                    || branch.getDate() == 0) {
                                // A zero date or commit date counts as unknown, so a branch whose
                                // dates stayed at zero is asked for again on every selection. If
                                // nothing comes back, the fields stay unchanged and the row is
                                // still refreshed.
                                ContentHubGitBranch lastCommit = getLastCommit((TreeItem) e.item);

                                if (lastCommit != null) {
                                    branch.setAuthor(lastCommit.getAuthor());
                                    branch.setLastCommitMessage(lastCommit.getLastCommitMessage());
                                    branch.setSha(lastCommit.getSha());
                                    branch.setCommitter(lastCommit.getCommitter());
                                    branch.setCommitDate(lastCommit.getCommitDate());
                                    branch.setDate(lastCommit.getDate());
                                }

                                // Refreshing only this element redraws its row with the new commit
                                // fields.
                                mViewer.refresh(branch);
                            }
                        }
                    }

                }

                // The request needs the branch item at the third level. The host id comes from the
                // grandparent's GitHostID, the repo id from the parent's GitRepoID, and the branch
                // name from the item's data. The user GUID of the request data, the cached tokens
                // and the offline flag are added too. The result's return code is not checked; an
                // empty result gives null.
                public ContentHubGitBranch getLastCommit(TreeItem branch) {
                    // Open request data
                    MTextImpl mtext = (MTextImpl) getMTextActivationServer();
                    MTextRequestData data = mtext.newRequestData();

                    // Build the last commit request for the branch
                    TaskContentHubOperationData taskData = new TaskContentHubOperationData();
                    taskData.setRequestTypeId(
                            ContentHubServerRequestInfo.RequestType.GET_LAST_COMMIT.getRequestTypeId());
                    taskData.setMTextUserGuid(data.getGUID());

                    TreeItem repo = branch.getParentItem();
                    TreeItem host = repo.getParentItem();
                    taskData.setGitHostId(((GitHostID) host.getData()).mGitHostId);
                    taskData.setGitRepoId(((GitRepoID) repo.getData()).mGitRepoId);
                    taskData.setGitBranchId(((ContentHubGitBranch) branch.getData()).getName());

                    if (ContentHubViewCache.INSTANCE.getStaticAccessTokens() != null) {
                        taskData.setStaticTokens(ContentHubViewCache.INSTANCE.getStaticAccessTokens());
                    }
                    taskData.setOfflineMode(ContentHubViewCache.INSTANCE.isOfflineMode());

                    data.addTaskData(taskData);
                    TaskResultSet result = mtext.execute(data);

                    if (result != null && result.getCount() != 0) {
                        TaskResultContentHubOperation contentHubResult = (TaskResultContentHubOperation) result
                                .getResult(0);

                        return contentHubResult.getGitBranch();
                    }

                    return null;
                }
            });

            // The column order must match the indexes in getDataForColumnText: 0 name, 1 message,
            // 2 SHA, 3 author, 4 date, 5 committer, 6 commit date.
            final String[] columnNames = new String[]
                    {
                        "Name", //$NON-NLS-1$
                        "Last Commit Message",
                        "SHA",
                        "Author",
                        "Date",
                        "Commiter",
                        "CommitDate"
            };

            // Left without images, so every column header has text only.
            final Image[] columnImages = new Image[
                columnNames.length];

            // One width in pixels per column, in the same order as the names.
            final Integer[] columnWidths = new Integer[]
                    {
                        200, 150, 200,
                        100, 130, 100, 130
            };

            mViewer.setLabelProvider(new SelectBranchLabelProvider());
            mTree.setHeaderVisible(true);
            mTree.setLinesVisible(true);
            mViewer.setContentProvider(
                    new SelectBranchLazyTreeContentProvider(mAllBranches, mViewer));
            // The columns are created before setInput, so the first rows are labelled in every
            // column.
            initColumns(columnNames, columnImages, columnWidths);
            mViewer.setColumnProperties(columnNames);
            // The provider treats any Map given as parent as the root, so this map becomes the
            // invisible top of the host, repo and branch tree.
            mViewer.setInput(mAllBranches);

            return dialog;
        }

        /**
         * The gray state is cleared and the new check state set. The element is then expanded one
         * level so its child items are filled in before getItems reads them, and the same state is
         * applied down the whole subtree. checkParentItems runs at each level of the recursion.
         */
        private void checkItems(TreeItem item, boolean checked) {
            item.setGrayed(false);
            item.setChecked(checked);
            if (mViewer.isExpandable(item.getData())) {
                mViewer.expandToLevel(item.getData(), 1);
            }
            TreeItem[] items = item.getItems();
            for (int i = 0; i < items.length; i++) {
                checkItems(items[i], checked);
            }
            checkParentItems(item);
        }

        /**
         * A parent is checked only when all of its children are checked, and the same rule is
         * applied up to the top. Example: a repo with branches main and dev stays unchecked while
         * only main is checked and becomes checked once dev is too. Unchecking any branch unchecks
         * its repo and host.
         */
        private void checkParentItems(TreeItem item) {
            TreeItem parentItem = item.getParentItem();

            if (parentItem != null) {
                boolean checkParent = Arrays.stream(parentItem.getItems())
                        .allMatch(TreeItem::getChecked);

                parentItem.setChecked(checkParent);

                checkParentItems(parentItem);
            }
        }

        /**
         * Configure the shell
         *
         * @param newShell
         */
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            // The window title comes from the title given to the constructor.
            newShell.setText(mTitle);
        }

        /**
         * Return the initial size of the dialog
         */
        protected Point getInitialSize() {
            // Fixed starting size in pixels; isResizable lets the user change it.
            return new Point(1054, 600);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.eclipse.jface.dialogs.Dialog#okPressed()
         */
        @Override
        protected void okPressed() {
            // Walks the three item levels: host, repo, branch. Only branch items that exist in the
            // tree are visited; checking a host or repo expands it, so its branch items exist. The
            // result is stored before super.okPressed closes the dialog with OK.
            for (TreeItem gitHostIdItem : mViewer.getTree().getItems()) {
                for (TreeItem gitRepoIdItem : gitHostIdItem.getItems()) {
                    for (TreeItem branch : gitRepoIdItem.getItems()) {
                        manageBranchChecked(branch, gitRepoIdItem, gitHostIdItem);
                    }
                }
            }

            super.okPressed();
        }

        /**
         * For a checked branch, the GitRepoFQN is built from the host and repo toString values,
         * which are the host id and repo id. The branch is appended to the list for that repo
         * under the host's type, creating the inner map and list on first use.
         */
        private void manageBranchChecked(TreeItem branch, TreeItem gitRepoIdItem,
                TreeItem gitHostIdItem) {

            if (branch.getChecked()) {
                GitRepoFQN gitRepoFQN = new GitRepoFQN(gitHostIdItem.getData().toString(),
                        gitRepoIdItem.getData().toString());

                mCheckedBranches.compute(((GitHostID) gitHostIdItem.getData()).mGitHostType,
                        (hostType, repoFQNBranches) -> {
                            if (repoFQNBranches == null) {
                                repoFQNBranches = new HashMap<>();
                            }

                            repoFQNBranches.compute(gitRepoFQN, (repoFQN, branches) -> {
                                if (branches == null) {
                                    branches = new ArrayList<>();
                                }

                                branches.add((ContentHubGitBranch) branch.getData());
                                return branches;
                            });
                            return repoFQNBranches;
                        });
            }
        }
    }

    /*
     * Label provider for the branch selection tree of 3 levels:
     * - Level1: GitHost - Level2: GitRepo - Level3: Branches
     */
    private static class SelectBranchLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        /**
         * Icon paths relative to the controlcenter plug-in, used as registry keys.
         */
        private static final String CONTENTHUB_GITEA_HOST_ICON_NAME = "icons/contenthub_view/gitea.png";
        private static final String CONTENTHUB_GITHUB_HOST_ICON_NAME = "icons/contenthub_view/github.png";
        private static final String CONTENTHUB_GITLAB_HOST_ICON_NAME = "icons/contenthub_view/gitlab.png";
        private static final String CONTENTHUB_BITBUCKET_HOST_ICON_NAME = "icons/contenthub_view/bitbucket.png";
        private static final String CONTENTHUB_DEFAULT_HOST_ICON_NAME = "icons/contenthub_view/server.gif";
        private static final String CONTENTHUB_REPO_ICON_NAME = "icons/contenthub_view/repo.gif";
        private static final String CONTENTHUB_BRANCH_ICON_NAME = "icons/contenthub_view/branch.gif";
        /**
         * Static, so one registry is shared by all instances. It is filled once in the static
         * block below, and images are handed out by key.
         */
        private static final ImageRegistry IMAGE_REGISTRY = new ImageRegistry();

        static {
            IMAGE_REGISTRY.put(CONTENTHUB_GITEA_HOST_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_GITEA_HOST_ICON_NAME));
            IMAGE_REGISTRY.put(CONTENTHUB_GITHUB_HOST_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_GITHUB_HOST_ICON_NAME));
            IMAGE_REGISTRY.put(CONTENTHUB_GITLAB_HOST_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_GITLAB_HOST_ICON_NAME));
            IMAGE_REGISTRY.put(CONTENTHUB_BITBUCKET_HOST_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_BITBUCKET_HOST_ICON_NAME));
            IMAGE_REGISTRY.put(CONTENTHUB_DEFAULT_HOST_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_DEFAULT_HOST_ICON_NAME));
            IMAGE_REGISTRY.put(CONTENTHUB_REPO_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_REPO_ICON_NAME));
            IMAGE_REGISTRY.put(CONTENTHUB_BRANCH_ICON_NAME,
                    AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter",
                            CONTENTHUB_BRANCH_ICON_NAME));
        }

        /**
         * Only the name column has an icon. Hosts get one by GitHostType, with both BITBUCKET
         * types sharing one and any other type getting the server icon. Repos and branches have
         * their own icons.
         */
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            Image image = null;

            if (columnIndex == 0) {
                if (element instanceof GitHostID) {
                    GitHostType gitHostType = ((GitHostID) element).mGitHostType;

                    if (gitHostType == GitHostType.GITEA) {
                        image = IMAGE_REGISTRY.get(CONTENTHUB_GITEA_HOST_ICON_NAME);
                    } else if (gitHostType == GitHostType.GITLAB) {
                        image = IMAGE_REGISTRY.get(CONTENTHUB_GITLAB_HOST_ICON_NAME);
                    } else if (gitHostType == GitHostType.GITHUB) {
                        image = IMAGE_REGISTRY.get(CONTENTHUB_GITHUB_HOST_ICON_NAME);
                    } else if (gitHostType == GitHostType.BITBUCKET_CLOUD
                            || gitHostType == GitHostType.BITBUCKET_SERVER) {
                        image = IMAGE_REGISTRY.get(CONTENTHUB_BITBUCKET_HOST_ICON_NAME);
                    } else {
                        image = IMAGE_REGISTRY.get(CONTENTHUB_DEFAULT_HOST_ICON_NAME);
                    }
                } else if (element instanceof GitRepoID) {
                    image = IMAGE_REGISTRY.get(CONTENTHUB_REPO_ICON_NAME);
                } else if (element instanceof ContentHubGitBranch) {
                    image = IMAGE_REGISTRY.get(CONTENTHUB_BRANCH_ICON_NAME);
                }

            }

            return image;
        }

        /**
         * Strings are shown as they are, Principals by name, and Dates, which include the
         * Timestamps of columns 4 and 6, through formatTime. Any other value falls back to
         * getText, and a cell without data gets null.
         */
        @Override
        public String getColumnText(Object element, int columnIndex) {
            String result = null;
            Object data = getDataForColumnText(element, columnIndex);

            if (data != null) {
                if (data instanceof String) {
                    result = (String) data;
                } else if (data instanceof Principal) {
                    result = ((Principal) data).getName();
                } else if (data instanceof Date) {
                    result = formatTime((Date) data);
                } else {
                    result = getText(element);
                }
            }

            return result;
        }

        /**
         * Host and repo rows fill only column 0, with their id. Branch rows fill all seven
         * columns. The two date columns always produce a Timestamp, even for zero, which
         * formatTime then blanks out.
         */
        private static Object getDataForColumnText(Object element, int columnIndex) {
            Object result = null;

            switch (columnIndex) {
            case 0:
                if (element instanceof GitHostID || element instanceof GitRepoID) {
                    result = element.toString();
                } else if (element instanceof ContentHubGitBranch) {
                    result = ((ContentHubGitBranch) element).getName();
                }
                break;
            case 1:
                if (element instanceof ContentHubGitBranch) {
                    result = ((ContentHubGitBranch) element).getLastCommitMessage();
                }
                break;
            case 2:
                if (element instanceof ContentHubGitBranch) {
                    result = ((ContentHubGitBranch) element).getSha();
                }
                break;
            case 3:
                if (element instanceof ContentHubGitBranch) {
                    result = ((ContentHubGitBranch) element).getAuthor();
                }
                break;
            case 4:
                if (element instanceof ContentHubGitBranch) {
                    result = new Timestamp(((ContentHubGitBranch) element).getDate());
                }
                break;
            case 5:
                if (element instanceof ContentHubGitBranch) {
                    result = ((ContentHubGitBranch) element).getCommitter();
                }
                break;
            case 6:
                if (element instanceof ContentHubGitBranch) {
                    result = new Timestamp(((ContentHubGitBranch) element).getCommitDate());
                }
                break;
            }

            return result;
        }

        /**
         * A Date with time 0 gives an empty cell, so branches whose commit details are not loaded
         * yet show no date. Any other value uses toString, for a Timestamp the yyyy-mm-dd
         * hh:mm:ss.fffffffff form.
         */
        private static String formatTime(final Date time) {
            String result = null;

            if (time != null) {
                result = time.toString();

                if (time.getTime() == 0) {
                    result = "";
                }
            }

            return result;
        }
    }

    /**
     * Tree element for a host. Equality and hash use only the id, not the type. toString returns
     * the id, which serves as the row label and as the host part of the GitRepoFQN built in
     * manageBranchChecked.
     */
    private final class GitHostID {

        private String mGitHostId;
        private GitHostType mGitHostType;

        public GitHostID(String gitHostId, GitHostType gitHostType) {
            this.mGitHostId = gitHostId;
            this.mGitHostType = gitHostType;
        }

        @Override
        public String toString() {
            return mGitHostId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            GitHostID gitHostId1 = (GitHostID) o;
            return Objects.equals(mGitHostId, gitHostId1.mGitHostId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mGitHostId);
        }

    }

    /**
     * Tree element for a repo. Equality includes the owning host, so the same repo id under two
     * hosts stays two distinct rows. toString returns only the repo id.
     */
    private final class GitRepoID {

        private String mGitRepoId;
        private GitHostID mGitHostId;

        public GitRepoID(GitHostID gitHostId, String gitRepoId) {
            this.mGitRepoId = gitRepoId;
            this.mGitHostId = gitHostId;
        }

        public String toString() {
            return mGitRepoId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            GitRepoID gitRepoId1 = (GitRepoID) o;

            return Objects.equals(mGitRepoId, gitRepoId1.mGitRepoId)
                    && Objects.equals(mGitHostId, gitRepoId1.mGitHostId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mGitRepoId, mGitHostId);
        }

    }

    /**
     * Lazy provider for the branch dialog. It keeps its own reference to the map given at
     * construction, and both update callbacks rebuild all children of the requested parent at
     * once. Host and repo elements first get a placeholder child count of 1, so they show an
     * expand arrow; the real count is set when they are expanded.
     */
    private final class SelectBranchLazyTreeContentProvider implements ILazyTreeContentProvider {

        Map<GitHostID, Map<GitRepoID, List<ContentHubGitBranch>>> mAllBranches;
        TreeViewer mViewer;

        public SelectBranchLazyTreeContentProvider(
                Map<GitHostID, Map<GitRepoID, List<ContentHubGitBranch>>> allBranches,
                TreeViewer viewer) {
            this.mAllBranches = allBranches;
            this.mViewer = viewer;
        }

        /**
         * newInput is not read; the map from the constructor stays the data source.
         */
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        /**
         * The index is ignored, and every child of the parent is replaced in one pass.
         */
        @Override
        public void updateElement(Object parent, int index) {
            updateElementsInternal(parent);
        }

        @Override
        public void updateChildCount(Object element, int currentChildCount) {
            updateElementsInternal(element);
        }

        /**
         * Returns null for every element, so no element ever reports its parent.
         */
        @Override
        public Object getParent(Object element) {
            return null;
        }

        /**
         * A Map parent lists the hosts in the map's iteration order, a GitHostID its repos, and a
         * GitRepoID its already sorted branches. Any other element, such as a branch, gets no
         * child count here.
         */
        protected void updateElementsInternal(Object parent) {
            if (parent instanceof Map) {
                mViewer.setChildCount(parent, mAllBranches.size());
                int i = 0;

                for (Map.Entry<GitHostID, Map<GitRepoID, List<ContentHubGitBranch>>> entry : mAllBranches
                        .entrySet()) {
                    mViewer.replace(parent, i, entry.getKey());
                    mViewer.setChildCount(entry.getKey(), 1);
                    i++;
                }
            } else if (parent instanceof GitHostID) {
                // Looked up by host id only, the same key equality used when getInput merged the
                // hosts.
                Set<GitRepoID> gitReposId = mAllBranches.get(parent).keySet();

                mViewer.setChildCount(parent, gitReposId.size());
                int i = 0;

                for (GitRepoID gitRepoId : gitReposId) {
                    mViewer.replace(parent, i, gitRepoId);
                    mViewer.setChildCount(gitRepoId, 1);
                    i++;
                }

            } else if (parent instanceof GitRepoID) {
                GitRepoID gitRepoId = (GitRepoID) parent;
                // A repo's branches are found through its owning host first, and then through the
                // repo key within that host.
                List<ContentHubGitBranch> branches = mAllBranches.get(gitRepoId.mGitHostId)
                        .get(gitRepoId);

                mViewer.setChildCount(parent, branches.size());

                for (int i = 0; i < branches.size(); i++) {
                    mViewer.replace(parent, i, branches.get(i));
                }
            }
        }
    }

}
