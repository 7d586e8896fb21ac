/*
 * Builds the portal menu from the first toolbar of a portal UI and keeps track of whether the
 * documents or the templates tree is shown. It also tracks which title bar dialog action is
 * selected. The selection calls only record their state when no menu has been built yet. build
 * then wires up every action in the toolbar tree and replays that stored state. The selection
 * methods may therefore be called before or after build.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;

import java.util.List;

public class MenuUI extends ActionBasedUI {
	/**
	 * First toolbar of the portal UI, or null when build found none or has not run yet.
	 */
	private Toolbar mMenu;
	/**
	 * Null means no tree was ever selected, so build replays nothing. TRUE and FALSE record the
	 * last call to selectDocuments or selectTemplates.
	 */
	private Boolean mDocumentsSelected;
	private boolean mSearchTreeVisible;
	private ActionCode mSelectedAction;

	public MenuUI(UIActionManager actionManager) {
		super(actionManager);
	}

	/**
	 * Wiring runs first, so the replayed selections below act on actions that are already
	 * initialised. Under single sign-on, logout is disabled permanently and hidden.
	 */
	public void build(ActionHandler<ActionCode> actionHandler,
			I18N i18n,
			PortalUI portalUI,
			boolean singleSignOn) {
		Toolbars toolbars = portalUI.getToolbars();
		if (toolbars != null && toolbars.size() > 0) {
			mMenu = toolbars.get(0);
			init(mMenu, actionHandler, i18n);
		}
		if (singleSignOn) {
			getActionManager().setActionDisabledPermanently(ActionCode.LOGOUT, true);
			getActionManager().setActionVisible(ActionCode.LOGOUT, false);
		}
		if (mDocumentsSelected != null) {
			if (mDocumentsSelected.booleanValue()) {
				selectDocuments(mSearchTreeVisible);
			} else {
				selectTemplates();
			}
		}
		if (mSelectedAction != null) {
			setTitleBarActionSelected(mSelectedAction);
		}
	}

	/**
	 * The three instanceof checks are independent, so an element that is both an Action and a
	 * container is handled by each matching branch. Each Action gets localised, receives the
	 * handler and registers its shortcut. Children of complex actions and containers are visited
	 * recursively.
	 */
	void init(UIElement element, ActionHandler<ActionCode> actionHandler, I18N i18n) {
		if (element instanceof Action) {
			Action action = (Action) element;
			initAction(action, action.getParameter(), i18n);
			action.setActionHandler(actionHandler);
			actionHandler.setActionShortcut(action.getCode(), action.getParameter(), action.getShortcut());
		}
		if (element instanceof ComplexAction) {
			ComplexAction action = (ComplexAction) element;
			List<Action> children = action.getActions();
			if (children != null) {
				for (Action child : children) {
					init(child, actionHandler, i18n);
				}
			}
		}
		if (element instanceof UIElementContainer) {
			UIElementContainer<UIElement> uiElementContainer = (UIElementContainer) element;
			for (UIElement child : uiElementContainer.getChildren()) {
				init(child, actionHandler, i18n);
			}
		}
	}

	/**
	 * Localises a property only when it is still null, so a value already given in the menu
	 * definition is kept.
	 */
	@Override
	protected void localizeActionProperty(Action action, UIElement.Property property,
			Object parameter,
			I18N i18n) {
		if (action.getProperty(property) == null) {
			super.localizeActionProperty(action, property, parameter, i18n);
		}
	}

	public Toolbar getToolbar() {
		return mMenu;
	}

	/**
	 * True both before a toolbar is found and when the found toolbar has no children.
	 */
	public boolean isEmpty() {
		return mMenu == null || mMenu.size() == 0;
	}

	public void selectTemplates() {
		mDocumentsSelected = Boolean.FALSE;
		withAction(ActionCode.SHOW_TEMPLATE_TREE, Action.ANY_PARAMETER, a -> a.setSelected(true));
		withAction(ActionCode.SHOW_DOCUMENT_TREE, Action.ANY_PARAMETER, a -> a.setSelected(false));
		setTitleBarActionsVisible(false, false);
	}

	/**
	 * The search dialog action follows searchTreeVisible. The folder and postbox actions are shown
	 * and the templates and favourites actions are hidden.
	 */
	public void selectDocuments(boolean searchTreeVisible) {
		mDocumentsSelected = Boolean.TRUE;
		mSearchTreeVisible = searchTreeVisible;
		withAction(ActionCode.SHOW_TEMPLATE_TREE, Action.ANY_PARAMETER, a -> a.setSelected(false));
		withAction(ActionCode.SHOW_DOCUMENT_TREE, Action.ANY_PARAMETER, a -> a.setSelected(true));
		setTitleBarActionsVisible(true, searchTreeVisible);
	}

	/**
	 * For example, selectTemplates passes false, false. This leaves only the templates and
	 * favourites actions visible, while folder, search, postbox and group postbox are hidden.
	 */
	private void setTitleBarActionsVisible(boolean documentsSelected, boolean searchTreeVisible) {
		withAction(ActionCode.DIALOG_BTN_OPEN_FOLDER, Action.ANY_PARAMETER,
				a -> a.setProperty(UIElement.VISIBLE, documentsSelected));
		withAction(ActionCode.DIALOG_BTN_OPEN_SEARCH, Action.ANY_PARAMETER,
				a -> a.setProperty(UIElement.VISIBLE, searchTreeVisible));
		withAction(ActionCode.DIALOG_BTN_OPEN_POSTBOX, Action.ANY_PARAMETER,
				a -> a.setProperty(UIElement.VISIBLE, documentsSelected));
		withAction(ActionCode.DIALOG_BTN_OPEN_GROUP_POSTBOX, Action.ANY_PARAMETER,
				a -> a.setProperty(UIElement.VISIBLE, documentsSelected));
		withAction(ActionCode.DIALOG_BTN_OPEN_TEMPLATES, Action.ANY_PARAMETER,
				a -> a.setProperty(UIElement.VISIBLE, !documentsSelected));
		withAction(ActionCode.DIALOG_BTN_OPEN_FAVOURITES, Action.ANY_PARAMETER,
				a -> a.setProperty(UIElement.VISIBLE, !documentsSelected));
	}

	/**
	 * The choice is stored even without a menu, so build can reapply it. For example, with
	 * DIALOG_BTN_OPEN_SEARCH only that action becomes selected and every other DIALOG_BTN_OPEN
	 * action is deselected. Actions with other codes are left untouched.
	 */
	public void setTitleBarActionSelected(ActionCode selectedAction) {
		mSelectedAction = selectedAction;
		if (mMenu != null) {
			mMenu.forEachAction(action -> {
				if (action.getCode().name().startsWith("DIALOG_BTN_OPEN")) {
					action.setSelected(selectedAction == action.getActionCode());
				}
			});
		}
	}
}
