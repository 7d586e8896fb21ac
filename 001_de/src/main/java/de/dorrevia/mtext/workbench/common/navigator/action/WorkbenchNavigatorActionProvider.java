/*
 * Supplies the navigator's menu and action-bar contributions by building one edit action group in
 * init and forwarding each later call (dispose, action bars, context menu, context, update) to it.
 * init must run before any other method, because the group field stays null until then.
 */
package de.dorrevia.mtext.workbench.common.navigator.action;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;

/**
 * Action-Provider für den Navigator, der alle Aufrufe an eine
 * WorkbenchEditActionGroup weiterreicht.
 */
public class WorkbenchNavigatorActionProvider extends CommonActionProvider {

	/**
	 * Created once in init; every forwarding method below relies on it being non-null.
	 */
	private WorkbenchEditActionGroup mEditGroup;

	private ICommonActionExtensionSite site;

	public WorkbenchNavigatorActionProvider() {
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonActionProvider#init(org.eclipse.ui.navigator.ICommonActionExtensionSite)
	 */
	public void init(ICommonActionExtensionSite anActionSite) {
		site = anActionSite;

		Shell shell = site.getViewSite().getShell();
		// The view site may report no shell. The fallback uses the active shell of the calling
		// thread's display, which requires being on the UI thread.
		if (shell == null)
			shell = Display.getCurrent().getActiveShell();
		mEditGroup = new WorkbenchEditActionGroup(shell);
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonActionProvider#dispose()
	 */
	public void dispose() {
		mEditGroup.dispose();
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonActionProvider#fillActionBars(org.eclipse.ui.IActionBars)
	 */
	public void fillActionBars(IActionBars actionBars) {
		mEditGroup.fillActionBars(actionBars);
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonActionProvider#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void fillContextMenu(IMenuManager menu) {
		mEditGroup.fillContextMenu(menu);
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonActionProvider#setContext(org.eclipse.ui.actions.ActionContext)
	 */
	public void setContext(ActionContext aContext) {
		// Passes the navigator's current action context, including its selection, through
		// unchanged.
		mEditGroup.setContext(aContext);
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonActionProvider#updateActionBars()
	 */
	public void updateActionBars() {
		mEditGroup.updateActionBars();
	}

}
