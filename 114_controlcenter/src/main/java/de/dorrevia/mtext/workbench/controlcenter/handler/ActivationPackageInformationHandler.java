/*
 * Base for commands that act on activation packages selected in the active view and must keep
 * their enabled state current. The constructor registers the handler with the server descriptor
 * registry, so the descriptor callbacks track the current server. It also registers with the
 * active window's part service, whose part listener attaches a shared selection listener to
 * activated views. Every part or selection event, and every isEnabled or setEnabled call, runs
 * checkEnabled, which combines the framework state, a version check over the current selection and
 * the PACKAGE_ADMIN permission. Subclasses process the selection by passing a visitor to run.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.views.PackagesView;
import de.dorrevia.mtext.workbench.controlcenter.views.ServerInfoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Handler which needs a currently selected list of {@link ActivationPackageInformation} objects.<br>
 * If the selection contains such objects, the subclass is notified for further handling.
 */
public abstract class ActivationPackageInformationHandler extends AbstractHandler
                implements IActiveServerDescriptorListener
{
    /**
     * Server of the active descriptor, set by the descriptor callbacks; null until the first
     * change notification and again after a change to a null descriptor.
     */
    private MTextActivationServer mMTextActivationServer;
    /**
     * Filled lazily by getCCPlugin.
     */
    private ControlCenterPlugin mPlugin;
    /**
     * Filled lazily by getServerDescriptorRegistry; a null lookup is not cached, so later calls
     * try again.
     */
    private ServerDescriptorRegistry mDescriptorRegistry;
    /**
     * Last computed enabled state, false at first; checkEnabled fires a handler event only when a
     * new value differs from it.
     */
    private boolean mEnabled;
    /**
     * A single listener object is shared by all selection providers, so the same instance can
     * later be passed to removeSelectionChangedListener.
     */
    private final ISelectionChangedListener mSelectionListener = createSelectionChangedListener();
    private IPartListener mPartListener = createPartListener();
    /**
     * The service the part listener was added to, kept so unregisterListeners removes it from that
     * same service even if the active window changes later.
     */
    private IPartService mPartService;
    /**
     * Providers that currently carry mSelectionListener, each listed once, so dispose can detach
     * from all of them.
     */
    private final List<ISelectionProvider> mSelectionProviders = new ArrayList<>();

    /**
     * Listeners are registered during construction, so dispose must run to detach them from the
     * registry and the part service.
     */
    public ActivationPackageInformationHandler()
    {
        registerListeners();
    }

    @Override
    public void dispose()
    {
        // unregisterListeners uses the part service the listener was added to.
        unregisterListeners();
        // Iterates over a copy because unregisterSelectionListner removes each provider from
        // mSelectionProviders, which would otherwise throw a ConcurrentModificationException from
        // the list iterator.
        for (ISelectionProvider selectionProvider : new ArrayList<>(mSelectionProviders))
        {
            unregisterSelectionListner(selectionProvider);
        }
        super.dispose();
    }

    /**
     * Each step is skipped when its target is missing. Without a registry the server field is
     * never updated, and without a workbench, active window or part service no views get selection
     * tracking.
     */
    public void registerListeners()
    {
        ServerDescriptorRegistry descriptorRegistry = getServerDescriptorRegistry();
        if (descriptorRegistry != null)
        {
            descriptorRegistry.addActiveDescriptorChangeListener(this);
        }

        Workbench workbench = Workbench.getInstance();
        if (workbench != null)
        {
            IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
            if (activeWindow != null)
            {
                IPartService partService = activeWindow.getPartService();
                if (partService != null)
                {
                    partService.addPartListener(mPartListener);
                    mPartService = partService;
                }
            }
        }
    }

    /**
     * Setting mPartService to null makes a second call skip the part-listener removal.
     */
    public void unregisterListeners()
    {
        ServerDescriptorRegistry descriptorRegistry = getServerDescriptorRegistry();
        if (descriptorRegistry != null)
        {
            descriptorRegistry.removeActiveDescriptorChangeListener(this);
        }

        if (mPartService != null)
        {
            mPartService.removePartListener(mPartListener);
            mPartService = null;
        }
    }

    /**
     * Adds the listener on every call but records the provider only once; for example, a view that
     * is activated and then brought to top is listed once.
     */
    private void registerSelectionListner(ISelectionProvider selectionProvider)
    {
        if (selectionProvider != null)
        {
            selectionProvider.addSelectionChangedListener(mSelectionListener);
            if (!mSelectionProviders.contains(selectionProvider))
            {
                mSelectionProviders.add(selectionProvider);
            }
        }
    }

    private void unregisterSelectionListner(ISelectionProvider selectionProvider)
    {
        if (selectionProvider != null)
        {
            selectionProvider.removeSelectionChangedListener(mSelectionListener);
            mSelectionProviders.remove(selectionProvider);
        }
    }

    /**
     * A selection change in a tracked view only re-evaluates enablement; the command reads the
     * selection again when it runs.
     */
    private ISelectionChangedListener createSelectionChangedListener()
    {
        return new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                checkEnabled();
            }
        };
    }

    /**
     * Every part event re-checks enablement. Views gain selection tracking when activated or
     * brought to top and lose it when deactivated, while opening or closing only re-checks.
     */
    private IPartListener createPartListener()
    {
        return new IPartListener()
                        {
                            @Override
                            public void partActivated(IWorkbenchPart part)
                            {
                                checkEnabled();

                                // Non-view parts such as editors are not tracked, matching run,
                                // which reads selections only from view parts.
                                if (part instanceof IViewPart)
                                {
                                    registerSelectionListner(((IViewPart)part).getSite().getSelectionProvider());
                                }
                            }

                            @Override
                            public void partBroughtToTop(IWorkbenchPart part)
                            {
                                checkEnabled();

                                if (part instanceof IViewPart)
                                {
                                    registerSelectionListner(((IViewPart)part).getSite().getSelectionProvider());
                                }
                            }

                            @Override
                            public void partClosed(IWorkbenchPart part)
                            {
                                checkEnabled();
                            }

                            @Override
                            public void partDeactivated(IWorkbenchPart part)
                            {
                                checkEnabled();

                                if (part instanceof IViewPart)
                                {
                                    unregisterSelectionListner(((IViewPart)part).getSite().getSelectionProvider());
                                }
                            }

                            @Override
                            public void partOpened(IWorkbenchPart part)
                            {
                                checkEnabled();
                            }
                        };
    }

    private ControlCenterPlugin getCCPlugin()
    {
        if (mPlugin != null)
        {
            return mPlugin;
        }

        mPlugin = ControlCenterPlugin.getDefault();
        return mPlugin;
    }

    /**
     * @return the registry or <code>null</code> if the server registry is not available
     * @see ControlCenterPlugin#getServerDescriptorRegistry()
     */
    protected ServerDescriptorRegistry getServerDescriptorRegistry()
    {
        if (mDescriptorRegistry != null)
        {
            return mDescriptorRegistry;
        }

        ControlCenterPlugin plugin = getCCPlugin();
        if (plugin == null)
        {
            return null;
        }

        mDescriptorRegistry = plugin.getServerDescriptorRegistry();
        return mDescriptorRegistry;
    }

    /**
     * @return the server of the active server descriptor
     * @see ActivationPackageInformationHandler#activeDescriptorChanged(IServerDescriptor)
     */
    protected MTextActivationServer getMTextActivationServer()
    {
        return mMTextActivationServer;
    }

    /**
     * Never vetoes a descriptor change or deactivation.
     */
    @Override
    public boolean allowDescriptorChange(IServerDescriptor descriptor, boolean deactivation)
    {
        return true;
    }

    @Override
    public void activeDescriptorChanged(IServerDescriptor newDescriptor)
    {
        // A null descriptor clears the server, so getMTextActivationServer returns null and
        // ChangeActivationDateHandler then throws its not-connected ExecutionException.
        if (newDescriptor != null)
        {
            mMTextActivationServer = (MTextActivationServer)newDescriptor.getMText();
        }
        else
        {
            mMTextActivationServer = null;
        }
    }

    @Override
    public void activeDescriptorUpdated(IServerDescriptor newDescriptor)
    {
        // Unlike activeDescriptorChanged, a null update leaves the previous server in place.
        if (newDescriptor != null)
        {
            mMTextActivationServer = (MTextActivationServer)newDescriptor.getMText();
        }
    }

    /**
     * Processes the selected objects by calling {@link ActivationPackageInformationVisitor#visit(List)}.
     * @param event
     * @throws ExecutionException
     */
    void run(ExecutionEvent event, ActivationPackageInformationVisitor visitor) throws ExecutionException
    {
        // Does nothing if there is no active window, the active part is not a view, the view has
        // no selection provider or its selection is not structured; the visitor is then never
        // called.
        Workbench workbench = Workbench.getInstance();
        IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
        if (activeWindow != null)
        {
            IPartService partService = activeWindow.getPartService();
            IWorkbenchPart activeWorkbenchPart = partService.getActivePart();

            if (activeWorkbenchPart instanceof IViewPart)
            {
                IViewSite viewSite = ((IViewPart)activeWorkbenchPart).getViewSite();
                ISelectionProvider selectionProvider = viewSite.getSelectionProvider();
                if (selectionProvider != null)
                {
                    ISelection selection = selectionProvider.getSelection();
                    if (selection instanceof IStructuredSelection)
                    {
                        List<ActivationPackageInformation> selectionAsList = new ArrayList<>();
                        Iterator<?> selectionIt = ((IStructuredSelection)selection).iterator();
                        // Non-package elements are filtered out. A selection of three items with
                        // one package gives the visitor a one-element list, and a selection
                        // without packages gives an empty list.
                        while (selectionIt.hasNext())
                        {
                            Object selObj = selectionIt.next();
                            if (selObj instanceof ActivationPackageInformation)
                            {
                                selectionAsList.add((ActivationPackageInformation)selObj);
                            }
                        }

                        // A true result from the visitor refreshes the active view, but only for
                        // PackagesView or ServerInfoView; other views are left as they are.
                        if (visitor.visit(selectionAsList))
                        {
                            if (activeWorkbenchPart instanceof PackagesView)
                            {
                                ((PackagesView)activeWorkbenchPart).refreshPackageList();
                            }
                            else if (activeWorkbenchPart instanceof ServerInfoView)
                            {
                                ((ServerInfoView)activeWorkbenchPart).refresh();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        // Recomputed on every query, so the answer reflects the current selection and permission
        // even if no event arrived.
        checkEnabled();
        return mEnabled;
    }

    /**
     * Checks some requirements for execution
     * @param version
     * @return
     */
    abstract boolean isEnabledForPackageVersion(long version);

    private void checkEnabled()
    {
        boolean oldEnabled = mEnabled;
        // Evaluation short-circuits: when the framework state is disabled, neither the selection
        // nor the permission is checked.
        boolean newEnabled = super.isEnabled() && isEnabledForVersion() && isPermited();
        if (oldEnabled != newEnabled)
        {
            mEnabled = newEnabled;
            // The event marks only an enabled-state change, not a handled-state change, so
            // listeners query isEnabled again.
            final HandlerEvent handlerEvent = new HandlerEvent(this, true, false);
            fireHandlerChanged(handlerEvent);
        }
    }

    /**
     * Each missing link (registry, active descriptor or its MText) returns false, so the command
     * is disabled unless an active server grants PACKAGE_ADMIN.
     */
    private boolean isPermited()
    {
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        if (registry == null)
        {
            return false;
        }

        IServerDescriptor descriptor = registry.getActiveServerDescriptor();
        if (descriptor == null)
        {
            return false;
        }

        MText mtext = descriptor.getMText();
        if (mtext == null)
        {
            return false;
        }

        return mtext.isUserPermissionGranted(UserPermission.PACKAGE_ADMIN);
    }

    private boolean isEnabledForVersion()
    {
        /*
         * it is enabled if all selected packages are enabled
         */
        final boolean[] result = new boolean[1];
        // The one-element array lets the anonymous visitor pass its result out, because captured
        // locals must be effectively final.
        ActivationPackageInformationVisitor visitor = new ActivationPackageInformationVisitor()
        {
            @Override
            public boolean visit(List<ActivationPackageInformation> selectedObjects) throws ExecutionException
            {
                // An empty or missing selection leaves the result false, so the command stays
                // disabled until a package is selected. With ChangeActivationDateHandler, versions
                // [-1, -2] end true, while [-1, 7] set true, then false, and stop.
                if (selectedObjects != null && selectedObjects.size() > 0)
                {
                    for (ActivationPackageInformation actPackInfo : selectedObjects)
                    {
                        result[0] = true;
                        if (!isEnabledForPackageVersion(actPackInfo.getVersion()))
                        {
                            result[0] = false;
                            break;
                        }
                    }
                }
                // Returning false keeps run from refreshing the view during this read-only check.
                return false;
            }
        };

        try
        {
            run(null, visitor);
        }
        catch (ExecutionException e)
        {
            //can not occur, because the visitor is not throwing an exception
        }

        return result[0];
    }

    /**
     * @see org.eclipse.core.commands.IHandler2#setEnabled(java.lang.Object)
     */
    @Override
    public void setEnabled(Object evaluationContext)
    {
        // Re-evaluates enablement whenever the framework passes a new evaluation context.
        super.setEnabled(evaluationContext);
        checkEnabled();
    }

    /**
     * Callback that receives the filtered package list; its boolean result tells run whether to
     * refresh the active view.
     */
    interface ActivationPackageInformationVisitor
    {
        boolean visit(List<ActivationPackageInformation> selectedObjects) throws ExecutionException;
    }
}
