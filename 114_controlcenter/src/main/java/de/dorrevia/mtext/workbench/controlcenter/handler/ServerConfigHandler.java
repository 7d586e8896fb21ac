package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorFactory;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IDescriptorChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor.ServerState;
import de.dorrevia.mtext.workbench.controlcenter.editor.ServerConfigurationEditor;
import de.dorrevia.util.context.ContextException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.resources.IFile;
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
 * Base class for command handlers that manage MText server configurations through its server
 * descriptors.
 */
public abstract class ServerConfigHandler extends AbstractHandler {
	/**
	 * Defines the interface a server descriptor visitor must implement.
	 */
	interface ServerDescriptorVisitor {
		/**
		 * Is invoked for visiting server descriptors.
		 * 
		 * @param editorSelection
		 *            is true if the server descriptor was created from a server configuration
		 *            editor.
		 * @param serverDescriptor
		 *            the server descriptor that should be visited.
		 */
		void visit(boolean editorSelection, IServerDescriptor serverDescriptor)
				throws ExecutionException;
	}

	/** contains the flag that indicates if this handler is enabled. */
	protected boolean mEnabled;

	/** the listener used for monitoring selection changes in view parts. */
	private final ISelectionChangedListener mSelectionListener = createSelectionChangedListener();

	/** the registry the descriptor listener was added to, or null. */
	private ServerDescriptorRegistry mDescriptorRegistry;

	/** the listener added to the descriptor registry, or null. */
	private IDescriptorChangeListener mDescriptorListener;

	/** the part service the part listener was added to, or null. */
	private IPartService mPartService;

	/** the listener added to the part service, or null. */
	private IPartListener mPartListener;

	/** the selection providers the selection listener was added to. */
	private final List<ISelectionProvider> mSelectionProviders = new ArrayList<>();

	/**
	 * Constructor
	 */
	public ServerConfigHandler() {
		// Field initializers run before this body, so mSelectionListener already exists when the
		// part listener starts handing it to selection providers.
		registerListeners();
	}

	/**
	 * Is called for registering all the required listeners.
	 */
	public void registerListeners() {
		// Each lookup may yield null, and the matching listener is then silently not registered.
		// The enabled state is then only refreshed through isEnabled and setEnabled.
		ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
		if (plugin != null) {
			ServerDescriptorRegistry descriptorRegistry = plugin.getServerDescriptorRegistry();
			if (descriptorRegistry != null) {
				mDescriptorRegistry = descriptorRegistry;
				mDescriptorListener = createDescriptorListener();
				descriptorRegistry.addDescriptorChangeListener(mDescriptorListener);
			}
		}
		Workbench workbench = Workbench.getInstance();
		if (workbench != null) {
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			if (window != null) {
				IPartService service = window.getPartService();
				if (service != null) {
					mPartService = service;
					mPartListener = createPartListener();
					service.addPartListener(mPartListener);
				}
			}
		}
	}

	@Override
	public void dispose() {
		if (mDescriptorRegistry != null && mDescriptorListener != null) {
			mDescriptorRegistry.removeDescriptorChangeListener(mDescriptorListener);
			mDescriptorRegistry = null;
			mDescriptorListener = null;
		}
		if (mPartService != null && mPartListener != null) {
			mPartService.removePartListener(mPartListener);
			mPartService = null;
			mPartListener = null;
		}
		for (ISelectionProvider provider : new ArrayList<>(mSelectionProviders)) {
			unregisterSelectionListner(provider);
		}
		super.dispose();
	}

	/**
	 * The same listener instance is added and removed, so a provider only keeps it while its view
	 * part is active or on top.
	 */
	private void registerSelectionListner(ISelectionProvider provider) {
		if (provider != null) {
			provider.addSelectionChangedListener(mSelectionListener);
			if (!mSelectionProviders.contains(provider)) {
				mSelectionProviders.add(provider);
			}
		}
	}

	private void unregisterSelectionListner(ISelectionProvider provider) {
		if (provider != null) {
			provider.removeSelectionChangedListener(mSelectionListener);
			mSelectionProviders.remove(provider);
		}
	}

	private ISelectionChangedListener createSelectionChangedListener() {
		return new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkEnabled();
			}
		};
	}

	private IPartListener createPartListener() {
		return new IPartListener() {
			@Override
			public void partActivated(IWorkbenchPart part) {
				checkEnabled();
				if (part instanceof IViewPart) {
					registerSelectionListner(part.getSite().getSelectionProvider());
				}
			}

			@Override
			public void partBroughtToTop(IWorkbenchPart part) {
				checkEnabled();
				if (part instanceof IViewPart) {
					registerSelectionListner(part.getSite().getSelectionProvider());
				}
			}

			@Override
			public void partClosed(IWorkbenchPart part) {
				checkEnabled();
			}

			@Override
			public void partDeactivated(IWorkbenchPart part) {
				checkEnabled();
				// Deactivation detaches the listener, so selections in inactive views no longer
				// trigger re-checks.
				if (part instanceof IViewPart) {
					unregisterSelectionListner(part.getSite().getSelectionProvider());
				}
			}

			@Override
			public void partOpened(IWorkbenchPart part) {
				checkEnabled();
			}
		};
	}

	/**
	 * Creates the listener that re-checks the enabled state on descriptor changes.
	 */
	IDescriptorChangeListener createDescriptorListener() {
		return new IDescriptorChangeListener() {
			@Override
			public void descriptorChanged(IServerDescriptor serverDescriptor) {
				checkEnabled();
			}

			@Override
			public void descriptorConnection(IServerDescriptor serverDescriptor) {
				checkEnabled();
			}
		};
	}

	/**
	 * Is called for running the server activation command.
	 * 
	 * @param visitor
	 *            is the visitor that is invoked for each server that is the target of the command.
	 */
	void run(ExecutionEvent event, ServerDescriptorVisitor visitor) throws ExecutionException {
		// Target precedence: a view part that adapts to IServerDescriptor, otherwise that view's
		// structured selection, otherwise an active ServerConfigurationEditor. Any other part, or
		// no active window, visits nothing. The event is never read, so checkEnabled passes null.
		Workbench workbench = Workbench.getInstance();
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		if (activeWorkbenchWindow != null) {
			IPartService partService = activeWorkbenchWindow.getPartService();
			IWorkbenchPart part = partService.getActivePart();
			if (part instanceof IViewPart) {
				IViewSite viewSite = ((IViewPart) part).getViewSite();
				IServerDescriptor activeDescriptor = (IServerDescriptor) viewSite.getPart()
						.getAdapter(IServerDescriptor.class);
				if (activeDescriptor != null) {
					// When the view adapts to a descriptor, its selection is ignored.
					visitor.visit(false, activeDescriptor);
				} else {
					ISelectionProvider selectionProvider = viewSite.getSelectionProvider();
					if (selectionProvider != null) {
						ISelection selection = selectionProvider.getSelection();
						if (selection instanceof IStructuredSelection) {
							run((IStructuredSelection) selection, visitor);
						}
					}
				}
			} else if (part instanceof ServerConfigurationEditor) {
				run((ServerConfigurationEditor) part, visitor);
			}
		}
	}

	private void run(ServerConfigurationEditor editor, ServerDescriptorVisitor visitor)
			throws ExecutionException {
		try {
			ServerDescriptor descriptor = editor.getServerDescriptor();
			// Only this path reports editorSelection as true.
			visitor.visit(true, descriptor);
		} catch (ServerDescriptorFactory.ConfigurationParserException e) {
			throw new ExecutionException(e.getLocalizedMessage(), e);
		} catch (ContextException e) {
			throw new ExecutionException(e.getLocalizedMessage(), e);
		}
	}

	private void run(IStructuredSelection selection, ServerDescriptorVisitor visitor)
			throws ExecutionException {
		// Elements other than IFile and ServerDescriptor are skipped. For an IFile, the registry
		// result is passed on unchecked, so visitors must tolerate null.
		for (Iterator it = selection.iterator(); it.hasNext();) {
			Object next = it.next();
			if (next instanceof IFile) {
				IFile file = (IFile) next;
				ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
				ServerDescriptorRegistry descriptorRegistry = plugin.getServerDescriptorRegistry();
				ServerDescriptor descriptor = descriptorRegistry.getDescriptor(file);
				visitor.visit(false, descriptor);
			} else if (next instanceof ServerDescriptor) {
				visitor.visit(false, (ServerDescriptor) next);
			}
		}
	}

	// ---------------------------------------------------------------------
	// command state
	// ---------------------------------------------------------------------

	/**
	 * Returns if the parent implementation has the command enabled.
	 * 
	 * @return true if enabled.
	 */
	protected boolean parentIsEnabled() {
		return super.isEnabled();
	}

	@Override
	public boolean isEnabled() {
		// The state is recomputed on every call, so the answer follows the current selection even
		// if no listener fired.
		checkEnabled();
		return mEnabled;
	}

	/**
	 * Must be implemented by subclasses for returning the enabled state of the handler.
	 * 
	 * @return the enabled state of the handler.
	 */
	abstract ServerState getEnabledState();

	/**
	 * Is called for checking if we are enabled.
	 */
	protected void checkEnabled() {
		// A one-element array lets the anonymous visitor write the result.
		final boolean[] result = new boolean[1];
		final ServerState enabledState = getEnabledState();
		ServerDescriptorVisitor visitor = new ServerDescriptorVisitor() {
			private boolean mPermission = true;

			@Override
			public void visit(boolean editorSelection, IServerDescriptor descriptor)
					throws ExecutionException {
				// skip further descriptors once a permission check has failed
				if (mPermission && descriptor != null) {
					ServerState state = descriptor.getState();
					// The states are OR-ed, so one matching descriptor is enough. For example, a
					// selection of a disconnected and a connected server with required state
					// CONNECTED gives true. Once the result is true, every later CONNECTED
					// descriptor is permission-checked. A single failure forces false and skips
					// all remaining descriptors.
					result[0] |= enabledState.equals(state);
					if (result[0] && state == ServerState.CONNECTED) {
						result[0] = checkPermissions(descriptor.getMText());
						mPermission = result[0];
					}
				}
			}
		};
		try {
			// If a visit throws, the result accumulated up to that point is kept.
			run((ExecutionEvent) null, visitor);
		} catch (ExecutionException e) {
		}
		// The handler is only enabled if the AbstractHandler base state also allows it.
		result[0] = super.isEnabled() && result[0];
		// The event is fired only on an actual change, marking the enabled state as changed and
		// the handled state as unchanged.
		if (result[0] != mEnabled) {
			mEnabled = result[0];
			fireHandlerChanged(new HandlerEvent(this, true, false));
		}
	}

	/**
	 * Tests if the passed server offers the permissions this handler needs for execution.
	 * 
	 * @param server
	 *            is the server that should be tested for permissions.
	 * @return boolean true if the server has all the required permissions.
	 */
	protected boolean checkPermissions(MText server) {
		// By default every server passes. Subclasses override this to require specific
		// permissions.
		return true;
	}

	@Override
	public void setEnabled(Object context) {
		// The base state is updated first because checkEnabled reads it.
		super.setEnabled(context);
		checkEnabled();
	}

	// ---------------------------------------------------------------------
	// instances helpers
	// ---------------------------------------------------------------------

	/**
	 * Resolves and returns the server descriptor registry instance of the plug in.
	 * 
	 * @return the server descriptor registry instance of the plug in. null if the registry cannot
	 *         be resolved.
	 */
	protected static ServerDescriptorRegistry getServerDescriptorRegistry() {
		ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
		// This returns null while the plug-in is not active.
		return plugin == null ? null : plugin.getServerDescriptorRegistry();
	}

}
