/*
 * Per-window advisor that cuts the IDE window down for the viewer. Before the window opens it
 * hides the perspective bar and shows the progress indicator. After creation it opens command-line
 * files later on the UI thread. After opening it hides the search field and prunes menus and cool
 * bar items by id lists. openIntro shows the intro at most once per workbench, guarded by a flag
 * kept in the workbench configurer's data.
 */
package de.dorrevia.afpviewer.standalone.rcp.application;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.internal.provisional.action.ToolBarContributionItem2;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.internal.ActionSetContributionItem;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchWindowAdvisor;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.IIntroManager;

public class AFPViewerWorkbenchWindowAdvisor  extends IDEWorkbenchWindowAdvisor {

	public AFPViewerWorkbenchWindowAdvisor(IDEWorkbenchAdvisor ideWorkbenchAdvisor, IWorkbenchWindowConfigurer configurer) {
		super(ideWorkbenchAdvisor, configurer);
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void postWindowOpen() {
		super.postWindowOpen();
		final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Cast to the internal WorkbenchWindow to reach the top trim model.
		final WorkbenchWindow window = (WorkbenchWindow) activeWorkbenchWindow;
		final MTrimBar topTrim = window.getTopTrim();
		final List<MTrimElement> children = topTrim.getChildren();
		for (final MTrimElement mTrimElement : children) {
			// Only the trim element with this id is hidden; the others are untouched.
			if ("SearchField".equals(mTrimElement.getElementId())) { //$NON-NLS-1$
				mTrimElement.setVisible(false);
			}
		}
		final IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// Hide all menu items that are not allowed.
		AFPViewerWorkbenchWindowAdvisor.hideMenuItems(configurer.getActionBarConfigurer().getMenuManager());
		// Ids kept in the cool bar. These apply both to toolbar contributions and to the items
		// inside each toolbar.
		final List<String> allowedCoolbarItems = Arrays.asList(
				"de.dorrevia.afpviewer.standalone.rcp.toolbar",
				"save", "saveAs", "group.edit", "org.eclipse.ui.workbench.edit",
				"additions", "group.nav", "org.eclipse.ui.workbench.navigate",
				"group.editor", "group.help", "org.eclipse.ui.workbench.help");
		removeCoolBarToolbars(configurer.getActionBarConfigurer().getCoolBarManager(), allowedCoolbarItems);
	}
	
	public void postWindowCreate() {
		super.postWindowCreate();
		// These are the arguments start tried to hand to a running instance. With non-empty
		// arguments, reaching here means no client was returned for them.
		final String args[] = Platform.getApplicationArgs();
		if (args != null && args.length > 0) {
			final IWorkbench workbench = PlatformUI.getWorkbench();
			final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			final Shell shell = window.getShell();
			
			final Display display = workbench.getDisplay();
			// Queued with asyncExec, so the files open after this method returns. The window, page
			// source and shell are captured now, and the shell is then restored and brought to the
			// front.
			display.asyncExec(() -> {
				AFPViewerStandaloneApplication.openFiles(args, window.getActivePage(), AFPViewerWorkbenchWindowAdvisor.class);
				shell.setMinimized(false);
				shell.forceActive();
			});
		}
	}

	public void preWindowOpen() {
		super.preWindowOpen();
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setShowPerspectiveBar(false);
		configurer.setShowProgressIndicator(true);
	}

	/**
	 * Nested managers are pruned first, and toolbar contribution items have their inner items
	 * pruned. Then the item itself is removed if its id isn't allowed: a null id is never in the
	 * list, so such items go. Items the manager refuses to remove are left in place.
	 */
	private void removeCoolBarToolbars(IContributionManager manager, List<String> allowed) {
		for (final IContributionItem item : manager.getItems()) {
			if (item instanceof IContributionManager) {
				removeCoolBarToolbars((IContributionManager) item, allowed);
			} else if (item instanceof ToolBarContributionItem2) {
				removeItemFromCoolbarToolbar(allowed, item);
			}
			if (!allowed.contains(item.getId())) {
				try {
					manager.remove(item);
				} catch (IllegalStateException e) {
					// ignore items that cannot be removed
				}
			}
		}
	}

	private static void removeItemFromCoolbarToolbar(List<String> allowed, IContributionItem item) {
		// Group markers and separators are always kept, so the toolbar's grouping stays intact.
		// The forced update refreshes the toolbar after removal.
		final IToolBarManager m = ((ToolBarContributionItem2) item).getToolBarManager();
		for (IContributionItem i : m.getItems()) {
			if (!(i instanceof GroupMarker) && !(i instanceof Separator) && !allowed.contains(i.getId())) {
				m.remove(i);
			}
		}
		m.update(true);
	}

	public void openIntro() {
		IWorkbenchConfigurer wbConfig = getWindowConfigurer().getWorkbenchConfigurer();
		// The flag lives in workbench-wide data, so a second window skips the intro even if the
		// first one showed none.
		Boolean introOpened = (Boolean) wbConfig.getData("introOpened");
		if ((introOpened != null) && (introOpened.booleanValue())) {
			return;
		}
		wbConfig.setData("introOpened", Boolean.TRUE);
		// The intro is shown only when the showIntro preference is true.
		boolean showIntro = PrefUtil.getAPIPreferenceStore().getBoolean("showIntro");
		IIntroManager introManager = wbConfig.getWorkbench().getIntroManager();
		if (showIntro) {
			introManager.showIntro(getWindowConfigurer().getWindow(), false);
		}
	}

	private static void hideMenuItems(IMenuManager menuManager) {
		// Listed top-level menus are hidden entirely, as is any item whose class is exactly
		// ActionSetContributionItem. The file menu is filtered by a whitelist on its direct
		// children only, and the window menu by a blacklist through all submenus.
		final List<String> disableToplevel = Arrays.asList("edit", "navigate", "project", "org.eclipse.ui.run", "org.eclipse.search.searchActionSet");
		final List<String> allowedFileItems = Arrays.asList("org.eclipse.ui.openLocalFile", "open.ext", "reopenEditors",
				"mru", "null", "close", "closeAll", "close.ext",
				"save", "saveAs", "saveAll",
				"quit");
		final List<String> blacklistedWindowItems = Arrays.asList(
				"perspective", "openNewWindow",
				"org.eclipse.ui.edit.text.toggleWordWrap", "org.eclipse.ui.edit.text.toggleShowWhitespaceCharacters",
				"nextPerspective", "previousPerspective",
				"preferences",
				"showQuickAccess");
		
		for (final IContributionItem item : menuManager.getItems()) {
			if (disableToplevel.contains(item.getId())
					|| ActionSetContributionItem.class.equals(item.getClass())) {
				item.setVisible(false);
			} else if (item instanceof IContributionManager) {
				if ("file".equals(item.getId())) {
					hideItems((IContributionManager) item, allowedFileItems, null, false);
				} else if ("window".equals(item.getId())) {
					hideItems((IContributionManager) item, null, blacklistedWindowItems, true);
				}
			}
		}
	}

	/**
	 * Takes a whitelist or a blacklist, never both. With neither, nothing is hidden and only
	 * recursion happens. Separators and null-id items are never hidden, and hidden submenus aren't
	 * descended into. For example, with the file whitelist an item "refresh" is hidden while
	 * "save" stays.
	 */
	private static void hideItems(IContributionManager menu, List<String> whitelist, List<String> blacklist, boolean recursive) {
		if (blacklist != null && whitelist != null) {
			throw new IllegalArgumentException("Only whitelist or blacklist can be specified");
		}
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof Separator) {
				continue;
			}
			if (item.getId() != null
					&& (((blacklist != null) && (blacklist.contains(item.getId())))
		                  || ((whitelist != null) && (!whitelist.contains(item.getId()))))) {
				item.setVisible(false);
			} else if (recursive && (item instanceof IContributionManager)) {
				hideItems((IContributionManager) item, whitelist, blacklist, recursive);
			}
		}
	}

}
