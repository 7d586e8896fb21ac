/*
 * Sets up the portal menu from the first toolbar of a PortalUI definition. Each action in it is
 * localised, wired to the handler and registered for its shortcut, recursing through complex
 * actions and containers. The menu also tracks whether the documents or the templates view is
 * selected, and which title-bar action is selected. It sets the visibility of the matching
 * title-bar buttons, and remembers its state so that build can apply it again.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;

import java.util.List;

public class MenuUI extends ActionBasedUI {
  
  private Toolbar mMenu;
  /**
   * Null until documents or templates are selected for the first time, so build can tell "never
   * chosen" from "templates".
   */
  private Boolean mDocumentsSelected;
  private boolean mSearchTreeVisible;
  private ActionCode mSelectedAction;

  public MenuUI(final UIActionManager actionManager) {
    super(actionManager);
  }

  /**
   * Only the first toolbar is used as the menu. Without toolbars, mMenu stays null and the menu
   * counts as empty.
   */
  public void build(final ActionHandler<ActionCode> handler, final I18N i18n, final PortalUI ui, final boolean singleSignOn) {
    // build menu
    final Toolbars toolbars = ui.getToolbars();
    if (toolbars != null && toolbars.size() > 0) {
      mMenu = toolbars.get(0);
      init(mMenu, handler, i18n);
    }
    
    // With single sign-on, logout is both disabled permanently and hidden.
    if (singleSignOn) {
      getActionManager().setActionDisabledPermanently(ActionCode.LOGOUT, true);
      getActionManager().setActionVisible(ActionCode.LOGOUT, false);
    }
    
    // Selections made before build, while no menu existed, are applied again here to the new
    // action objects.
    if (mDocumentsSelected != null) {
      if (mDocumentsSelected) {
        selectDocuments(mSearchTreeVisible);
      }
      else {
        selectTemplates();
      }
    }

    if (mSelectedAction != null) {
      setTitleBarActionSelected(mSelectedAction);
    }
  }

  @SuppressWarnings("unchecked")
  void init(final UIElement element, final ActionHandler<ActionCode> handler, final I18N i18n) {
    if (element instanceof Action) {
      final Action<ActionCode> action = (Action<ActionCode>) element;
      initAction(action, action.getParameter(), i18n);
      action.setActionHandler(handler);
      // The shortcut is registered with the handler by code and parameter.
      handler.setActionShortcut(action.getCode(), action.getParameter(), action.getShortcut());
    }
    if (element instanceof ComplexAction) {
      final ComplexAction complexAction = (ComplexAction) element;
      final List<Action> actions = complexAction.getActions();
      if (actions != null) {
        for (final Action action : actions) {
          init(action, handler, i18n);
        }
      }
    }
    if (element instanceof UIElementContainer) {
      for (final UIElement e : ((UIElementContainer<UIElement>) element).getChildren()) {
        init(e, handler, i18n);
      }
    }
  }

  @Override
  protected void localizeActionProperty(final Action action, final UIElement.Property property, final Object parameter, final I18N i18n) {
    if (action.getProperty(property) == null) {
      super.localizeActionProperty(action, property, parameter, i18n);
    }
  }
  
  public Toolbar getToolbar() {
    return mMenu;
  }

  public boolean isEmpty() {
    return mMenu == null || mMenu.size() == 0;
  }

  /**
   * Selects the template tree, deselects the document tree and shows only the templates and
   * favourites buttons.
   */
  public void selectTemplates() {
    mDocumentsSelected = Boolean.FALSE;
    withAction(ActionCode.SHOW_TEMPLATE_TREE, Action.ANY_PARAMETER, a -> a.setSelected(true));
    withAction(ActionCode.SHOW_DOCUMENT_TREE, Action.ANY_PARAMETER, a -> a.setSelected(false));
    setTitleBarActionsVisible(false, false);
  }

  /**
   * Keeps the search flag so build can replay it. With searchTreeVisible false, the folder and
   * both postbox buttons show, while the search, templates and favourites buttons stay hidden.
   */
  public void selectDocuments(final boolean searchTreeVisible) {
    mDocumentsSelected = Boolean.TRUE;
    mSearchTreeVisible = searchTreeVisible;
    
    withAction(ActionCode.SHOW_TEMPLATE_TREE, Action.ANY_PARAMETER, a -> a.setSelected(false));
    withAction(ActionCode.SHOW_DOCUMENT_TREE, Action.ANY_PARAMETER, a -> a.setSelected(true));
    setTitleBarActionsVisible(true, searchTreeVisible);
  }
  
  /**
   * Folder and postbox buttons follow the documents mode, templates and favourites follow the
   * templates mode, and the search button follows only its own flag.
   */
  private void setTitleBarActionsVisible(final boolean documentsSelected, final boolean searchTreeVisible) {
    withAction(ActionCode.DIALOG_BTN_OPEN_FOLDER, Action.ANY_PARAMETER, a -> a.setProperty(UIElement.VISIBLE, documentsSelected));
    withAction(ActionCode.DIALOG_BTN_OPEN_SEARCH, Action.ANY_PARAMETER, a -> a.setProperty(UIElement.VISIBLE, searchTreeVisible));
    withAction(ActionCode.DIALOG_BTN_OPEN_POSTBOX, Action.ANY_PARAMETER, a -> a.setProperty(UIElement.VISIBLE, documentsSelected));
    withAction(ActionCode.DIALOG_BTN_OPEN_GROUP_POSTBOX, Action.ANY_PARAMETER, a -> a.setProperty(UIElement.VISIBLE, documentsSelected));
    withAction(ActionCode.DIALOG_BTN_OPEN_TEMPLATES, Action.ANY_PARAMETER, a -> a.setProperty(UIElement.VISIBLE, !documentsSelected));
    withAction(ActionCode.DIALOG_BTN_OPEN_FAVOURITES, Action.ANY_PARAMETER, a -> a.setProperty(UIElement.VISIBLE, !documentsSelected));
  }

  /**
   * Among the actions whose code name starts with "DIALOG_BTN_OPEN", only the one matching the
   * given code ends up selected. The code is stored first so build can apply it later if the menu
   * is not built yet.
   */
  public void setTitleBarActionSelected(final ActionCode code) {
    mSelectedAction = code;
    if (mMenu != null) {
      mMenu.forEachAction(action -> {
        if (action.getCode().name().startsWith("DIALOG_BTN_OPEN")) {
          action.setSelected(code == action.getActionCode());
        }
      });
    }
  }
}
