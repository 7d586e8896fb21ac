/*
 * Shows the server descriptors held by the plugin's ServerDescriptorRegistry in a three-column
 * table and lets the user choose the active descriptor and connect or disconnect it. The content
 * provider reads the rows from the registry on each refresh. The label provider turns each
 * descriptor's state into a status text and an icon. The registry is reached lazily through
 * getServerDescriptorRegistry, which caches it in mDescriptorRegistry. SelectionChangedListener
 * handles single selections and lets the registry refuse a change of the active descriptor, while
 * a double click runs a connect or disconnect command. The view registers with the registry so
 * that descriptor changes refresh the table, and removes that registration when the viewer
 * disposes its content provider.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IDescriptorChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.text.Collator;
import java.util.Collections;
import java.util.Locale;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.ViewPart;

/**
 * Registers with the registry only at the end of createPartControl, after mViewer exists, so
 * registry callbacks reach this view only once there is a viewer to refresh.
 */
public class ServerDescriptorView extends ViewPart implements IDescriptorChangeListener {

    /**
     * Created in createPartControl; every method that touches it assumes the part control already
     * exists.
     */
    private TableViewer mViewer;
    private Action mDoubleClickAction;
    /**
     * Owns the images used for the state icons; it is created in the constructor and disposed and
     * cleared in dispose.
     */
    private Messages mMessages;
    private ControlCenterPlugin mPlugin;
    /**
     * Filled by getServerDescriptorRegistry on the first successful lookup; it stays null while
     * the plugin is unavailable, so later calls try again.
     */
    private ServerDescriptorRegistry mDescriptorRegistry;

    // Spaltenindizes
    private final static int STATE_COLUMN = 2;
    /**
     * These indices follow the order of COLUMN_TITLES: 0 holds the name, 1 the connection status
     * text and 2 the description, which is what getColumnText returns for DESCRIPTION_COLUMN and
     * STATE_COLUMN respectively.
     */
    private final static int DESCRIPTION_COLUMN = 1;
    private final static int NAME_COLUMN = 0;

    // Spaltendaten
    private static final String[] COLUMN_TITLES = {Messages.getString("ServerDescriptorView.column_server_name"),
                           Messages.getString("ServerDescriptorView.column_connection_status"), //$NON-NLS-1$ //$NON-NLS-2$
                           Messages.getString("ServerDescriptorView.column_server_description") //$NON-NLS-1$
    };
    /**
     * Widths in pixels, matched by index to COLUMN_TITLES; createPartControl reads both arrays
     * with the same index, so they must keep the same length.
     */
    private static final int[] COLUMN_WIDTHS = {120,      120,            240};

    /**
     * The ViewContentProvider
     */
    class ViewContentProvider implements IStructuredContentProvider {

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object parent) {

            // Rows are read from the registry on every refresh, so the input set on the viewer is
            // not used here; when the registry cannot be reached the result is null.
            ServerDescriptorRegistry registry = getServerDescriptorRegistry();
            Object[] objects = null;

            if (registry != null) {
                objects = getServerDescriptorRegistry().getDescriptors().toArray();
            }

            return objects;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose() {
            // The viewer calls this when it is disposed, and this is where the view stops
            // listening to the registry; the view's own dispose does not remove the listener.
            stopListening();
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

    }

    /**
     * The ViewLabelProvider
     */
    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
         */
        @Override
        public String getText(Object element) {
            // Returns the name column, so plain label requests and the name-based sorting both see
            // the descriptor name.
            return getColumnText(element, 0);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
         */
        public Image getColumnImage(Object obj, int index) {

            // Only the name column carries the state icon.
            if (index == NAME_COLUMN) {
                return getImage(obj);
            } else {
                return null;
            }

        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
         */
        public String getColumnText(Object obj, int index) {

            if (obj instanceof ServerDescriptor) {
                ServerDescriptor descriptor = (ServerDescriptor)obj;

                // For a connected descriptor, index 0 gives its name, index 1 the formatted status
                // naming the server database and index 2 the database description from getMText; a
                // disconnected descriptor shows the disconnected text and its own description.
                switch (index) {
                case NAME_COLUMN:
                    return descriptor.getName();

                case DESCRIPTION_COLUMN:
                    switch (descriptor.getState()) {
                    case DISCONNECTED:
                        return Messages.getString("ServerDescriptorView.text_disconnected");
                    case CONNECTED:
                        return Messages.format("ServerDescriptorView.text_conected_to", //$NON-NLS-1$
                                    descriptor.getMText().getServerDatabaseName());

                    // Any other state leaves the inner switch, and the outer break then drops
                    // through to the column title below.
                    default: break;
                    }
                    break;

                case STATE_COLUMN:
                    switch (descriptor.getState()) {
                    case DISCONNECTED:
                        return descriptor.getDescription();
                    case CONNECTED:
                        return descriptor.getMText().getServerDatabaseDescription();

                    default: break;
                    }
                    break;

                // Indices beyond the three columns give an empty string for descriptors.
                default:
                    return "";
                }
            }

            // Reached for elements that are not descriptors, and for descriptors in columns 1 and
            // 2 whose state is neither CONNECTED nor DISCONNECTED; these then show the column
            // header text.
            return COLUMN_TITLES[index];

        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
         */
        @Override
        public Image getImage(Object obj) {
            String imageIdent = null;
            ServerDescriptor descriptor;
            IServerDescriptor.ServerState status;

            if (obj instanceof ServerDescriptor) {
                descriptor = (ServerDescriptor)obj;
                status = descriptor.getState();

                // Every state except CONNECTED, unknown ones included, gets the disconnected icon.
                if (status == IServerDescriptor.ServerState.CONNECTED) {
                    imageIdent = Messages.getString("ServerDescriptorView.SERVER_CONNECTED"); //$NON-NLS-1$
                } else {
                    imageIdent = Messages.getString("ServerDescriptorView.SERVER_DISCONNECTED"); //$NON-NLS-1$
                }

            }

            // The icon key comes from the message bundle and the image from mMessages; for an
            // element that is not a descriptor the key stays null and is passed on unchanged.
            Image image = mMessages.getImage(imageIdent);

            return image;
        }

    }

    /**
     * Adds nothing to ViewerSorter, so rows are ordered by the label text that getText supplies,
     * that is, the descriptor name.
     */
    class NameSorter extends ViewerSorter {
        public NameSorter() {
        }
    }

    class SelectionChangedListener implements ISelectionChangedListener {

        public void selectionChanged(SelectionChangedEvent event) {
            IStructuredSelection selection =
                (IStructuredSelection)event.getSelection();
            int selectionSize = selection.size();

            // Only single selections are handled; empty or multiple selections leave the active
            // descriptor unchanged.
            if (selectionSize == 1) {
                Object selected = selection.getFirstElement();

                if (selected instanceof ServerDescriptor) {
                    ServerDescriptor descriptor = (ServerDescriptor)selected;
                    ServerDescriptorRegistry registry =
                        getServerDescriptorRegistry();

                    // The registry is asked only when the selection differs from the current
                    // active descriptor; a non-null registry here means the cached field is set as
                    // well.
                    if ( (registry != null)
                        && (mDescriptorRegistry != null)
                        && (mDescriptorRegistry.getActiveServerDescriptor() != descriptor)) {

                        // Example: with A active and the user clicking B, a refused change resets
                        // the selection to A. That reset fires this listener again with A, which
                        // now equals the active descriptor, so the check is skipped and A is
                        // simply set active again.
                        if (registry.allowActiveServerDescriptorChange(descriptor, false) == false) {
                            // change not allowed, restore the selection of the active descriptor
                            mViewer.setSelection(new StructuredSelection(
                                mDescriptorRegistry.getActiveServerDescriptor()));
                            return;
                        }

                    }

                    // Also reached when the registry is unavailable, in which case
                    // selectActiveServerDescriptor does nothing.
                    selectActiveServerDescriptor(descriptor);

                }

            }

        }

    }

    private SelectionChangedListener selectionChangedListener = new SelectionChangedListener();

    /**
     * The constructor.
     */
    public ServerDescriptorView() {
        // Tries to cache the registry early; a null result is not stored, so later calls try
        // again.
        getServerDescriptorRegistry();
        mMessages = new Messages();
    }

    private ControlCenterPlugin getCCPlugin() {
        // Caches the plugin singleton; a null from getDefault is not stored, so the next call asks
        // again.
        if (mPlugin != null) {
            return mPlugin;
        }

        mPlugin = ControlCenterPlugin.getDefault();
        return mPlugin;
    }

    protected ServerDescriptorRegistry getServerDescriptorRegistry() {
        if (mDescriptorRegistry != null) {
            return mDescriptorRegistry;
        }

        ControlCenterPlugin plugin = getCCPlugin();

        if (plugin == null) {
            return null;
        }

        mDescriptorRegistry = plugin.getServerDescriptorRegistry();
        return mDescriptorRegistry;
    }

    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(Composite parent) {
        // Set part Help
        HelpIds.setHelpContextId(parent, "ID_ServerDescriptorView");

        // create viewer
        mViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

        // create content provider
        mViewer.setContentProvider(new ViewContentProvider());

        // create label provider
        mViewer.setLabelProvider(new ViewLabelProvider());

        // create sorter
        mViewer.setComparator(new ViewerComparator(Collator.getInstance(Locale.getDefault())));

        // create table columns
        Table table = mViewer.getTable();
        table.setHeaderVisible(true);

        for (int i=0; i<COLUMN_TITLES.length; i++) {
            TableColumn column;

            column = new TableColumn(table, SWT.NONE);
            column.setText(COLUMN_TITLES[i]);
            column.setWidth(COLUMN_WIDTHS[i]);
        }

        // set sorter
        mViewer.setSorter(new NameSorter());

        // set input
        mViewer.setInput(getViewSite());

        mViewer.getTable().addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                e.doit = false;
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                // NO OP
            }

        });
        // Every viewer selection change goes through the active-descriptor logic of
        // SelectionChangedListener.
        mViewer.addSelectionChangedListener(selectionChangedListener);

        // register as descriptor change listener
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();

        // When the registry cannot be reached, registration is skipped and registry events never
        // refresh this table.
        if (registry != null) {
            registry.addDescriptorChangeListener(this);
        }

        // Exposes the viewer's selection to the workbench through a thin delegate, so other parts
        // can see the selected descriptors.
        getSite().setSelectionProvider(createSelectionProvider());
        makeActions();
        hookContextMenu();
        // makeActions must run before any double click can arrive, because the listener calls
        // mDoubleClickAction when the event fires.
        hookDoubleClickAction();
    }

    private ISelectionProvider createSelectionProvider() {
        return new ISelectionProvider() {

            public void addSelectionChangedListener(ISelectionChangedListener listener) {
                mViewer.addSelectionChangedListener(listener);
            }

            public ISelection getSelection() {
                return mViewer.getSelection();
            }

            public void removeSelectionChangedListener(ISelectionChangedListener listener) {
                mViewer.removeSelectionChangedListener(listener);
            }

            public void setSelection(ISelection selection) {
                mViewer.setSelection(selection);
            }

        };
    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is rebuilt each time it is shown; contributions are added through the site
        // registration below.
        menuMgr.setRemoveAllWhenShown(true);

        Menu menu = menuMgr.createContextMenu(mViewer.getControl());
        mViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, mViewer);
    }

    private void makeActions() {
        mDoubleClickAction = new Action() {

            @Override
            public void run() {
                ISelection selection = mViewer.getSelection();
                // With several rows selected only the first is used; an empty selection yields
                // null, and the instanceof check then skips everything.
                Object obj = ((IStructuredSelection)selection).getFirstElement();

                if (obj instanceof ServerDescriptor) {
                    ServerDescriptor descriptor = (ServerDescriptor)obj;

                    // make this one active
                    selectActiveServerDescriptor(descriptor);

                    // flip state
                    ICommandService commandService =
                        (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
                    Command command;
                    boolean connect;

                    // The command is chosen from the state read before it runs: CONNECTED leads to
                    // disconnect, and any other state leads to connect.
                    if (IServerDescriptor.ServerState.CONNECTED.equals(descriptor.getState())) {
                        connect = false;
                        command = commandService.getCommand("de.dorrevia.mtext.workbench.controlcenter.commands.disconnect");
                    } else {
                        connect = true;
                        command = commandService.getCommand("de.dorrevia.mtext.workbench.controlcenter.commands.connect");
                    }

                    // execute the command
                    try {
                        // Runs the command with an empty parameter map and no trigger or
                        // application context; failures are logged with their message and cause
                        // instead of being rethrown.
                        command.executeWithChecks(new ExecutionEvent(command,
                                Collections.EMPTY_MAP, null, null));
                    } catch (Exception e) {
                        ControlCenterPlugin.logError(this.getClass(), e.getMessage(),
                            e.getCause());
                    }

                    // connect reflects the choice made above, not the outcome of the command, so
                    // the info view opens even when a connect attempt failed.
                    if (connect) {
                        // bring up the server info view
                        try {
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.controlcenter.views.ServerInfoView");
                        } catch (PartInitException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }

        };

    }

    /**
     * Does nothing when the registry is unavailable.
     */
    private void selectActiveServerDescriptor(ServerDescriptor descriptor) {
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        if (registry != null) {
            registry.setActiveServerDescriptor(descriptor);
        }
    }

    private void hookDoubleClickAction() {
        mViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {
                // Each double click runs the action against the viewer's current selection.
                mDoubleClickAction.run();
            }

        });
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus() {
        mViewer.getControl().setFocus();
    }

    public void descriptorChanged(IServerDescriptor descriptor) {
        // A general change reloads all rows from the registry through the content provider.
        mViewer.refresh();
    }

    public void descriptorConnection(IServerDescriptor descriptor) {
        // A connection change relabels only that descriptor's row, updating its status text,
        // description and icon.
        mViewer.refresh(descriptor);
    }

    void stopListening() {
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        if (registry != null) {
            registry.removeDescriptorChangeListener(this);
        }
    }

    @Override
    public void dispose() {
        // Releases the images owned by mMessages; the registry listener is removed through the
        // viewer's content provider instead.
        if (mMessages != null) {
            mMessages.dispose();
            mMessages = null;
        }

        super.dispose();
    }

}
