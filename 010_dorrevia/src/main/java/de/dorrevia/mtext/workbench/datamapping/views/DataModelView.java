/*
 * The view shows workspace resources in a virtual tree fed by a lazy content provider, lets
 * entries be dragged out as copies, and on double-click opens files or expands and collapses other
 * entries one level. A post-selection listener, registered on the page here and removed in
 * dispose, passes the selected resource's project to the content provider as its filter, but only
 * while linking is on. Linking and showing all projects exclude each other: turning either one on
 * clears the other's stored command state. The setters use the content provider that
 * createPartControl creates.
 */
package de.dorrevia.mtext.workbench.datamapping.views;

import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.internal.ui.text.NavigatorDragAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.PluginTransfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;

/**
 * Data models view: the data model files, compound documents and project metadata of the
 * workspace. Linked with the selection, it shows those of the selected resource's project and the
 * projects it references; otherwise those of all projects when "show all projects" is on.
 */
public class DataModelView extends ViewPart
{
    public static final String ID = "de.dorrevia.mtext.workbench.datamapping.views.DataModelView"; //$NON-NLS-1$

    private TreeViewer mViewer;
    private DataModelContentProvider mViewContentProvider;
    private Action mDoubleClickAction;

    /** Follows the workbench selection while linking with the selection. */
    private final ISelectionListener mSelectionListener = new ISelectionListener()
    {
        public void selectionChanged(IWorkbenchPart part, ISelection selection)
        {
            // Selections made in this view itself are ignored, so picking an entry here never
            // refilters the tree it came from.
            if (part != DataModelView.this && mViewContentProvider != null && mViewContentProvider.isLinkWithSelection())
            {
                IResource resource = getSelectedResource(part, selection);
                if (resource != null)
                {
                    mViewContentProvider.setActiveFilter(resource.getProject(), null);
                }
            }
        }
    };

    public void createPartControl(Composite parent)
    {
        // The content provider is a lazy tree path provider, so the tree is virtual.
        mViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
        // Lets the viewer find items by element through a hash table, as the element-based
        // getExpandedState, expandToLevel and collapseToLevel calls in the double-click action
        // need.
        mViewer.setUseHashlookup(true);
        mViewer.setLabelProvider(new DataModelLabelProvider());

        makeActions();
        hookDoubleClickAction();

        mViewContentProvider = new DataModelContentProvider(mViewer);
        mViewer.setContentProvider(mViewContentProvider);
        // The workspace root is the input, so the provider starts from every project and narrows
        // them by its filter.
        mViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());

        Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer(), ResourceTransfer.getInstance(),
            FileTransfer.getInstance(), PluginTransfer.getInstance() };
        // Only DROP_COPY is offered, so a drop elsewhere copies the resources and never moves them
        // out of the workspace.
        mViewer.addDragSupport(DND.DROP_COPY, transfers, new NavigatorDragAdapter(mViewer));

        getSite().setSelectionProvider(mViewer);
        // Post-selection events come once the selection has settled, so stepping through the
        // navigator with the keyboard does not refilter the tree at each step.
        getSite().getPage().addPostSelectionListener(mSelectionListener);

        // The toggle commands keep their state between sessions; the view starts with it.
        if (getToggleState(DataMappingPlugin.COMMAND_LINK_WITH_SELECTION, DataMappingPlugin.COMMANDSTATE_LINK_WITH_SELECTION))
        {
            // With both states stored as on, linking wins, and its setter switches the stored
            // show-all state off.
            setLinkWithSelection(true);
        }
        else if (getToggleState(DataMappingPlugin.COMMAND_SHOW_ALL_PROJECTS, DataMappingPlugin.COMMANDSTATE_SHOW_ALL_PROJECTS))
        {
            setShowAllProjects(true);
        }
    }

    /**
     * Returns false when the command service, the command or its state is missing, or when the
     * state's value is anything but Boolean.TRUE.
     */
    private static boolean getToggleState(String commandId, String stateId)
    {
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        Command command = service == null ? null : service.getCommand(commandId);
        State state = command == null ? null : command.getState(stateId);
        return state != null && Boolean.TRUE.equals(state.getValue());
    }

    private static void setToggleState(String commandId, String stateId, boolean value)
    {
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        Command command = service == null ? null : service.getCommand(commandId);
        State state = command == null ? null : command.getState(stateId);
        // The state is written only when its value changes, so an unchanged value causes no state
        // change notification.
        if (state != null && !Boolean.valueOf(value).equals(state.getValue()))
        {
            state.setValue(Boolean.valueOf(value));
        }
    }

    /**
     * A structured selection of exactly one resource wins; otherwise an editor part gives the file
     * its input adapts to. Two resources selected in the navigator give null, so the current
     * filter is kept.
     */
    private static IResource getSelectedResource(IWorkbenchPart part, ISelection selection)
    {
        if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1)
        {
            Object element = ((IStructuredSelection) selection).getFirstElement();
            if (element instanceof IResource)
            {
                return (IResource) element;
            }
        }
        if (part instanceof IEditorPart)
        {
            IEditorInput input = ((IEditorPart) part).getEditorInput();
            return input == null ? null : (IResource) input.getAdapter(IFile.class);
        }
        return null;
    }

    private void makeActions()
    {
        mDoubleClickAction = new Action()
        {
            public void run()
            {
                // With several entries selected, only the first one decides what the double-click
                // does.
                IStructuredSelection selection = (IStructuredSelection) mViewer.getSelection();
                Object obj = selection.getFirstElement();
                if (obj instanceof IFile)
                {
                    OpenFileAction openFileAction = new OpenFileAction(getSite().getPage());
                    // The action works out its enablement from the selection it is given, so it
                    // must receive the selection before isEnabled is asked.
                    openFileAction.selectionChanged(selection);
                    if (openFileAction.isEnabled())
                    {
                        openFileAction.run();
                    }
                }
                else if (obj != null)
                {
                    // Containers and model nodes open and close one level.
                    if (mViewer.getExpandedState(obj))
                    {
                        mViewer.collapseToLevel(obj, 1);
                    }
                    else
                    {
                        mViewer.expandToLevel(obj, 1);
                    }
                }
            }
        };
    }

    private void hookDoubleClickAction()
    {
        mViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                mDoubleClickAction.run();
            }
        });
    }

    public void setFocus()
    {
        mViewer.getControl().setFocus();
    }

    @Override
    public void dispose()
    {
        // Without this, the page would keep notifying a disposed view whose viewer no longer
        // exists.
        getSite().getPage().removePostSelectionListener(mSelectionListener);
        super.dispose();
    }

    /**
     * Sets flag if all projects should be shown; this ends the linking with the selection.
     */
    public void setShowAllProjects(boolean showAllProjects)
    {
        mViewContentProvider.setShowAllProjects(showAllProjects);
        if (showAllProjects)
        {
            // Turning show all projects off leaves linking unchanged.
            setToggleState(DataMappingPlugin.COMMAND_LINK_WITH_SELECTION, DataMappingPlugin.COMMANDSTATE_LINK_WITH_SELECTION, false);
        }
    }

    /**
     * Sets flag if the view follows the selection; this ends showing all projects.
     */
    public void setLinkWithSelection(boolean linkWithSelection)
    {
        if (linkWithSelection)
        {
            setToggleState(DataMappingPlugin.COMMAND_SHOW_ALL_PROJECTS, DataMappingPlugin.COMMANDSTATE_SHOW_ALL_PROJECTS, false);
            // The filter is applied to the current selection at once, rather than waiting for the
            // next selection change.
            IResource resource = getSelectedResource(getSite().getPage().getActivePart(), getSite().getPage().getSelection());
            if (resource != null)
            {
                mViewContentProvider.setActiveFilter(resource.getProject(), null);
            }
        }
        // The provider's flag is set after the filter in both cases, so turning linking off keeps
        // the last filter.
        mViewContentProvider.setLinkWithSelection(linkWithSelection);
    }
}
