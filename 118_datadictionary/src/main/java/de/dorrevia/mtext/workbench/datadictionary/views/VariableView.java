/*
 * Eclipse view that shows workspace resources holding variable definitions in a multi-select tree.
 * createPartControl wires the label provider, name sorting, help id, actions, context menu and
 * double-click handling, then installs the content provider with the workspace root as input and
 * adds copy-only drag support and a selection listener. The close and open project actions follow
 * the viewer's selection through updateActionBars, which both the selection listener and the
 * context menu call, and the menu lists only enabled actions. A double-click dispatches on
 * resource type to folder expansion, file opening or project handling.
 */
package de.dorrevia.mtext.workbench.datadictionary.views;

import de.dorrevia.mtext.workbench.common.HelpIds;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.internal.ui.text.NavigatorDragAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.CloseResourceAction;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.actions.OpenResourceAction;
import org.eclipse.ui.part.PluginTransfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * Variables view.<p/>
 *
 */
public class VariableView extends ViewPart {

    /**
     * Created in createPartControl; every other method dereferences it, so none of them may run
     * before the part control exists.
     */
    private TreeViewer mViewer;
    /**
     * Built in makeActions and run by the double-click listener.
     */
    private Action mDoubleClickAction;
    /**
     * Close and open project actions whose enabled state follows the current selection via
     * updateActionBars.
     */
    private CloseResourceAction mCloseProjectAction;
    private OpenResourceAction mOpenProjectAction;
    /**
     * Kept so setShowAllProjects can forward the flag; it stays null until createPartControl runs.
     */
    private VariableViewContentProvider mViewContentProvider;

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        mViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        mViewer.setLabelProvider(new VariableLabelProvider());
        // Sorts resources by name.
        mViewer.setComparator(new ResourceComparator(ResourceComparator.NAME));
        HelpIds.setHelpContextId(mViewer.getControl(), "ID_VariableView");

        // init actions
        makeActions();
        // makeActions runs first, so the action fields these listeners use are set before any menu
        // or double-click event can reach them.
        hookContextMenu();
        hookDoubleClickAction();

        // add content provider and some listeners
        mViewContentProvider = new VariableViewContentProvider(mViewer);
        // The provider's constructor has already filled the tree and registered a workspace
        // listener, so it is installed before setting the input.
        mViewer.setContentProvider(mViewContentProvider);
        // With the workspace root as input, resolveParent in the provider returns null for the
        // root, which ends every parent chain there.
        mViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());

        // drag and drop support
        Transfer[] transfers = new Transfer[] {
            LocalSelectionTransfer.getTransfer(),
            ResourceTransfer.getInstance(),
            FileTransfer.getInstance(),
            PluginTransfer.getInstance()
        };
        // Drag is copy-only, and the navigator drag adapter supplies the dragged resources in each
        // of the listed transfer formats.
        mViewer.addDragSupport(DND.DROP_COPY, transfers, new NavigatorDragAdapter(mViewer));

        // add listeners
        mViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Keeps the project actions' enablement in step with every selection change.
                updateActionBars((IStructuredSelection) event.getSelection());
            }
        });
    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied each time it is shown, so fillContextMenu can add only the actions
        // that apply right now.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // Enablement is refreshed from the current selection just before filling, so the
                // menu does not depend on an earlier selection event.
                updateActionBars(((IStructuredSelection)mViewer.getSelection()));
                fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(mViewer.getControl());
        mViewer.getControl().setMenu(menu);
        // Registering with the site lets other contributions extend this menu.
        getSite().registerContextMenu(menuMgr, mViewer);
    }

    private void fillContextMenu(IMenuManager manager) {
        // Only enabled actions are added, so when neither applies, the menu shows no entries from
        // this view.
        if (mCloseProjectAction.isEnabled()) {
            manager.add(mCloseProjectAction);
        }
        if (mOpenProjectAction.isEnabled()) {
            manager.add(mOpenProjectAction);
        }
    }

    /**
     * Feeds the same selection to both project actions, so their enabled state and targets always
     * match it.
     */
    void updateActionBars(IStructuredSelection selection) {
        mCloseProjectAction.selectionChanged(selection);
        mOpenProjectAction.selectionChanged(selection);
    }

    private void makeActions() {
        mCloseProjectAction= new CloseResourceAction(getSite());
        mOpenProjectAction= new OpenResourceAction(getSite());

        // Only the first element of a multi-selection decides the behaviour, and non-resource
        // elements are ignored.
        mDoubleClickAction = new Action() {
            public void run() {
                IStructuredSelection selection = (IStructuredSelection) mViewer.getSelection();
                Object obj = selection.getFirstElement();
                if (obj instanceof IResource) {
                    IResource node = (IResource)obj;
                    switch (node.getType()) {
                        case IResource.FOLDER:
                            dirClick(node);
                            break;
                        case IResource.FILE:
                            // A new OpenFileAction is made on each double-click and given the full
                            // selection rather than only the first element.
                            OpenFileAction openFileAction= new OpenFileAction(getSite().getPage());
                            openFileAction.selectionChanged(selection);
                            // Runs only when the action accepts the selection.
                            if (openFileAction.isEnabled()) {
                                openFileAction.run();
                            }
                            break;
                        case IResource.PROJECT:
                            projectClick((IProject)node);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    private void hookDoubleClickAction() {
        mViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                mDoubleClickAction.run();
            }
        });
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        mViewer.getControl().setFocus();
    }

    /**
     * Expands or collapse given dir node one level.
     */
    private void dirClick(IResource dirNode) {
        // Toggles by a single level. For a collapsed folder a containing folder b, a double-click
        // shows b but leaves b collapsed.
        if (mViewer.getExpandedState(dirNode)) {
            mViewer.collapseToLevel(dirNode, 1);
        } else {
            mViewer.expandToLevel(dirNode, 1);
        }
    }

    /**
     * Opens a closed project, otherwise expands or collapses the given project node one level.
     */
    private void projectClick(IProject projectNode) {
        // Resolves the project again by name from the workspace root before checking whether it is
        // open.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectNode.getName());
        if (!project.isOpen()) {
            try {
                // No progress monitor is used. A failure is printed and shown to the user, and
                // the refresh below is skipped.
                project.open(null);
            } catch (Exception e) {
                e.printStackTrace();
                MessageDialog.openError(getSite().getShell(), "Open Project", e.getMessage());
                return;
            }
            // If the closed node was shown expanded, it is refreshed to load the children that
            // exist now that the project is open, then collapsed one level.
            if (mViewer.getExpandedState(projectNode)) {
                mViewer.refresh(projectNode);
                mViewer.collapseToLevel(projectNode, 1);
            }
        } else {
            // An open project toggles like a folder.
            dirClick(projectNode);
        }
    }

    /**
     * Sets flag if all projects should be shown.
     */
    public void setShowAllProjects(boolean showAllProjects) {
        // Forwards to the content provider, which is null until createPartControl has run.
        mViewContentProvider.setShowAllProjects(showAllProjects);
    }
}
