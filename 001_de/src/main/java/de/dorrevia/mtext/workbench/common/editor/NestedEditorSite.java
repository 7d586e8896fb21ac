/*
 * Acts as the workbench site for an editor that is embedded inside a parent editor. Page, shell,
 * window, action bars and the key binding parent all come from the parent editor's own site. The
 * site owns a child Eclipse context and a service locator built on it, and these hold a handler
 * service and a lazily created nestable context service. activate and deactivate switch the
 * context, the locator and the context service on and off in mirrored order. dispose releases menu
 * extenders, the nested key binding service, the services and finally the context.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.INestableKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.SubActionBars;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.KeyBindingService;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.PopupMenuExtender;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.contexts.NestableContextService;
import org.eclipse.ui.internal.expressions.ActivePartExpression;
import org.eclipse.ui.internal.handlers.LegacyHandlerService;
import org.eclipse.ui.internal.services.INestable;
import org.eclipse.ui.internal.services.IServiceLocatorCreator;
import org.eclipse.ui.internal.services.IWorkbenchLocationService;
import org.eclipse.ui.internal.services.ServiceLocator;
import org.eclipse.ui.internal.services.WorkbenchLocationService;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditorActionContributor;

public class NestedEditorSite implements IEditorSite, INestable {
	private final IEditorPart editor;

	/**
	 * The list of popup menu extenders registered for this site.
	 */
	private ArrayList menuExtenders;

	/**
	 * Host editor of the nested one. Every delegating getter reaches the workbench through this
	 * editor's site.
	 */
	private final IEditorPart parentEditor;

	/**
	 * Only stored and returned as given, so it stays null until setSelectionProvider is called.
	 */
	private ISelectionProvider selectionProvider;

	/**
	 * Reference to the key binding support for this site. Lazily created via
	 * <code>getKeyBindingService</code>. Finally it is null'd in
	 * <code>dispose</code>.
	 */
	private IKeyBindingService keyBindingService;

	/**
	 * The service locator maintained by this site. This value is never
	 * <code>null</code>.
	 */
	private final ServiceLocator serviceLocator;

	/**
	 * The nestable context service. It is lazily created when it is first
	 * requested from the context, and is activated and deactivated together
	 * with this site.
	 */
	private NestableContextService contextService;

	/**
	 * Child of the parent site's model context. It carries the handler service and the lazily
	 * computed context service, and it is disposed last in dispose.
	 */
	private final IEclipseContext context;

	/**
	 * Read by getService, which activates nestable services only while this flag is true.
	 */
	private boolean active;
	/**
	 * Null until setEditorContributor is called; getActionBarContributor returns it as is.
	 */
	private CompilationUnitEditorActionContributor mEditorContributor;

	/**
	 * Null until setId is called. The three-argument registerContextMenu also uses it as the menu
	 * id.
	 */
	private String mId;

	public NestedEditorSite(final IEditorPart parentEditor,
			final IEditorPart editor) {

		Assert.isNotNull(parentEditor);
		Assert.isNotNull(editor);

		this.parentEditor = parentEditor;
		this.editor = editor;

		// The parent editor's site must be a PartSite, otherwise construction fails with a
		// ClassCastException.
		final PartSite site = (PartSite) getNestedEditorSite();
		final IServiceLocatorCreator locatorCreator = site
				.getService(IServiceLocatorCreator.class);
		String name = "MTextNestedEditorSite (" + editor.getClass().getName()
				+ ")";
		// The child context is named after the nested editor's class, and toString prints the
		// context.
		context = site.getModel().getContext().createChild(name);
		this.serviceLocator = (ServiceLocator) locatorCreator
				.createServiceLocator(getNestedEditorSite(), null, null,
						context);
		// Must run after serviceLocator is assigned, because the registrations use both the
		// locator and the context.
		initializeDefaultServices();
	}

	/**
	 * Registers the location, context and handler services of this site.
	 */
	private void initializeDefaultServices() {
		this.serviceLocator.registerService(IWorkbenchLocationService.class,
				new WorkbenchLocationService("org.eclipse.ui.part.MultiPageEditorSite",
						getWorkbenchWindow().getWorkbench(),
						getWorkbenchWindow(), getNestedEditorSite(), this,
						null, 3));

		// The function runs on lookup and builds the service only once, then returns the same
		// instance. It wraps the parent context's IContextService, scoped by an
		// ActivePartExpression on the parent editor, so activations made through it apply while
		// the parent editor is the active part.
		context.set(IContextService.class.getName(), new ContextFunction() {
			public Object compute(IEclipseContext ctxt, String contextKey) {
				if (contextService == null) {
					contextService = new NestableContextService(
							ctxt.getParent().get(
									IContextService.class),
							new ActivePartExpression(parentEditor));
				}
				return contextService;
			}
		});

		// Built on the child context, so handlers activated through this service live in that
		// context and go away with it.
		IHandlerService service = (IHandlerService) new LegacyHandlerService(
				context);
		context.set(IHandlerService.class, service);
	}

	/**
	 * The context service is activated only if a lookup has already created it. A service created
	 * later starts inactive until the next activate call.
	 */
	public final void activate() {
		active = true;

		context.activate();
		serviceLocator.activate();

		if (contextService != null) {
			contextService.activate();
		}
	}

	public final void deactivate() {
		// Steps run in the reverse of activate: context service first, then locator, then context.
		active = false;

		if (contextService != null) {
			contextService.deactivate();
		}

		serviceLocator.deactivate();
		context.deactivate();
	}

	public void dispose() {

		// Destroy the menu extenders.
		if (menuExtenders != null) {
			for (int i = 0; i < menuExtenders.size(); i++) {
				((PopupMenuExtender) menuExtenders.get(i)).dispose();
			}
			menuExtenders = null;
		}

		if (keyBindingService != null) {
			// Unregisters this site from the parent's nestable key binding service before
			// disposing its own, so the parent keeps no reference to a disposed service.
			final IKeyBindingService parentService = getParentEditor()
					.getEditorSite().getKeyBindingService();
			if (parentService instanceof INestableKeyBindingService) {
				final INestableKeyBindingService nestableParent = (INestableKeyBindingService) parentService;
				nestableParent.removeKeyBindingService(this);
			}

			if (keyBindingService instanceof KeyBindingService) {
				((KeyBindingService) keyBindingService).dispose();
			}
			// Cleared so a later getKeyBindingService call would build a fresh one.
			keyBindingService = null;
		}

		if (contextService != null) {
			contextService.dispose();
		}

		if (serviceLocator != null) {
			serviceLocator.dispose();
		}

		// Disposed last because the locator and the services were built on this context.
		context.dispose();
	}

	public IEditorActionBarContributor getActionBarContributor() {
		return mEditorContributor;
	}

	/*
	 * Overrides method declared in IEditorSite.
	 */
	public IActionBars getActionBars() {
		// Always the parent site's action bars, not the contributor's SubActionBars held in ab.
		return parentEditor.getEditorSite().getActionBars();
	}

	/*
	 * Overrides method declared in IAdaptable.
	 */
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}


	/**
	 * @deprecated Call getWorkbenchWindow().getWorkbench().getDecoratorManager().getLabelDecorator()
	 *             instead
	 */
	public ILabelDecorator getDecoratorManager() {
		return getWorkbenchWindow().getWorkbench().getDecoratorManager()
				.getLabelDecorator();
	}

	/**
	 * Returns the editor.
	 * 
	 * @return the editor part
	 */
	public IEditorPart getEditor() {
		return editor;
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public String getId() {
		return mId;
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public IKeyBindingService getKeyBindingService() {
		// On the first call it takes the parent site's service. If that service is nestable, it is
		// replaced by a nested service keyed on this site. Otherwise the parent's service is
		// logged and kept as is. The result is cached until dispose.
		if (keyBindingService == null) {
			keyBindingService = getParentEditor().getEditorSite()
					.getKeyBindingService();
			if (keyBindingService instanceof INestableKeyBindingService) {
				final INestableKeyBindingService nestableService = (INestableKeyBindingService) keyBindingService;
				keyBindingService = nestableService.getKeyBindingService(this);
			} else {
				WorkbenchPlugin
						.log("MultiPageEditorSite.getKeyBindingService()   Parent key binding service was not an instance of INestableKeyBindingService.  It was an instance of "
								+ keyBindingService.getClass().getName()
								+ " instead.");
			}
		}
		return keyBindingService;
	}

	/**
	 * Return the parent editor.
	 * 
	 * @return the parent editor
	 */
	public IEditorPart getParentEditor() {
		return parentEditor;
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public IWorkbenchPage getPage() {
		return getNestedEditorSite().getPage();
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public IWorkbenchPart getPart() {
		return editor;
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public String getPluginId() {
		return "";
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public String getRegisteredName() {
		return "";
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	/*
	 * @see IWorkbenchPartSite#getService(Class)
	 */
	public final <T> T getService(Class<T> key) {
		final T service = serviceLocator.getService(key);
		// A service fetched while the site is active is switched on at once, so it matches the
		// site's state. While inactive it is returned untouched.
		if (active) {
			if (service instanceof INestable) {
				((INestable) service).activate();
			}
		}
		return service;
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public Shell getShell() {
		return getNestedEditorSite().getShell();
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public IWorkbenchWindow getWorkbenchWindow () {
		return getNestedEditorSite().getWorkbenchWindow();
	}

	protected IWorkbenchPartSite getNestedEditorSite() {
		// The site of the parent editor; page, shell and window lookups all go through it.
		return getParentEditor().getSite();
	}

	/*
	 * @see IServiceLocator#hasService(Class)
	 */
	public final boolean hasService(Class key) {
		return serviceLocator.hasService(key);
	}

	/*
	 * Delegates the registration to the site of the parent editor.
	 */
	public void registerContextMenu(MenuManager menuManager,
			ISelectionProvider selProvider) {
		// Delegates to the parent site, so extenders made here are not kept in menuExtenders and
		// dispose does not release them.
		getNestedEditorSite().registerContextMenu(menuManager, selProvider);
	}

	public final void registerContextMenu(
			final MenuManager menuManager,
			final ISelectionProvider selProvider,
			final boolean includeEditorInput) {
		// Uses getId() as the menu id, which is null unless setId was called.
		registerContextMenu(getId(), menuManager, selProvider,
				includeEditorInput);
	}

	/*
	 * Registers the context menu with the given id for the nested editor and
	 * keeps track of the created menu extenders.
	 * 
	 * @see org.eclipse.ui.IWorkbenchPartSite#registerContextMenu(java.lang.String,
	 *      org.eclipse.jface.action.MenuManager,
	 *      org.eclipse.jface.viewers.ISelectionProvider)
	 */
	public void registerContextMenu(final String menuID,
			final MenuManager menuMgr, final ISelectionProvider selProvider) {
		// Created on the first registration and filled by PartSite.registerContextMenu. dispose
		// disposes each extender in it.
		if (menuExtenders == null) {
			menuExtenders = new ArrayList(1);
		}
		// Editor input is always included here (true). The menu is tied to the nested editor and
		// this site's child context.
		PartSite.registerContextMenu(menuID, menuMgr, selProvider, true, editor, this.context,
				menuExtenders);
	}

	public final void registerContextMenu(final String menuId,
			final MenuManager menuManager, final ISelectionProvider selProvider,
			final boolean includeEditorInput) {
		if (menuExtenders == null) {
			menuExtenders = new ArrayList(1);
		}
		PartSite.registerContextMenu(menuId, menuManager,
				selProvider, includeEditorInput, editor, this.context, menuExtenders);
	}

	/*
	 * Overrides method declared in IWorkbenchPartSite.
	 */
	public void setSelectionProvider(ISelectionProvider provider) {
		selectionProvider = provider;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Yields the context's string followed by the flag, for example "<context text>,
		// active=false".
		final StringBuilder builder = new StringBuilder();
		builder.append(context);
		builder.append(", active="); //$NON-NLS-1$
		builder.append(active);
		return builder.toString();
	}

	public void setEditorContributor(CompilationUnitEditorActionContributor editorContributor) {
		mEditorContributor = editorContributor;

		if(editorContributor != null) {
			// The contributor's action bars must be SubActionBars, or the cast fails. Passing a
			// null contributor clears ab.
			setActionBars((SubActionBars) mEditorContributor.getActionBars());
		} else{
			setActionBars(null);
		}
	}

	/**
	 * Sub action bars of the current contributor; activateActionBars and deactivateActionBars
	 * switch them.
	 */
	private SubActionBars ab = null;

	private void setActionBars(final SubActionBars actionBars) {
		ab = actionBars;
	}

	/**
	 * Activate the sub menu action bars.
	 */
        public void activateActionBars(boolean forceVisibility) {
		// The site is activated before its bars are shown. deactivateActionBars hides the bars
		// first and then deactivates the site.
		activate();
		if (ab != null) {
			ab.activate(forceVisibility);
		}
	}

	public void deactivateActionBars(boolean forceHide) {
		if (ab != null) {
			ab.deactivate(forceHide);
		}
		deactivate();
	}

	public void setId(String id) {
		mId = id;
	}

}
