/*
 * Builds the model designer's Arrange and View menus, the Duplicate entry in the Edit menu and the
 * toolbar from action ids, which the shared multipage contributor resolves through getAction. The
 * menu layout is data: MENUS maps each MENU_-prefixed id to its entries. addMenuItem walks that
 * map recursively, turning "" into a separator, a MENU_ id into a nested submenu and any other id
 * into an action. The translations submenu is refilled from the active editor just before it
 * opens. removeMenuContribution takes back the Duplicate item that makeMenuContribution may have
 * added.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.actions.DuplicateAction;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Menu and toolbar contributions for the model designer graphical editor
 */
public class ModelDesignerGraphicalEditorContributor extends AbstractSinglePageActionBarContributor {

  static final String CAPTION_SUFFIX = "_CAPTION";

  /**
   * addMenuItem treats any entry starting with this prefix as a submenu id, so that id must also
   * be a key of MENUS.
   */
  static final String MENU_PREFIX = "MENU_";

  static final String MENU_ALIGN = MENU_PREFIX + "ALIGN";

  static final String MENU_VIEW = MENU_PREFIX + "VIEW";

  static final String MENU_ARRANGE = MENU_PREFIX + "ARRANGE";
  
  static final String MENU_TRANSLATIONS = MENU_PREFIX + "TRANSLATIONS";
  
  /**
   * Entries for each menu id, in display order; an empty string stands for a separator.
   */
  static final HashMap<String,String[]> MENUS = new HashMap<String,String[]>();

  static {
    // The View menu ends with the translations submenu, whose items are filled in at runtime.
    MENUS.put(MENU_VIEW, new String[] {
        GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY, GEFActionConstants.TOGGLE_GRID_VISIBILITY, 
        MENU_TRANSLATIONS
    });
    // Arrange opens with the Align submenu, followed by a separator and then the two match-size
    // actions.
    MENUS.put(MENU_ARRANGE, new String[] { MENU_ALIGN, "", GEFActionConstants.MATCH_WIDTH, GEFActionConstants.MATCH_HEIGHT } );
    // Two groups of three alignment actions, horizontal then vertical, split by a separator; the
    // toolbar repeats the same grouping.
    MENUS.put(MENU_ALIGN, new String[] { "org.eclipse.gef.align_left", "org.eclipse.gef.align_center", "org.eclipse.gef.align_right",
        "", "org.eclipse.gef.align_top", "org.eclipse.gef.align_middle", "org.eclipse.gef.align_bottom" } );
    // Left empty because its items depend on the editor's translations and are added in
    // makeMenuContribution.
    MENUS.put(MENU_TRANSLATIONS, new String[] { });
  }

  /**
   * The message key is built from the id, e.g. MENU_VIEW gives
   * "ModelDesignerGraphicalEditorContributor.MENU_VIEW_CAPTION".
   */
  static String getMenuLabel(String menuId) {
    return Messages.getString("ModelDesignerGraphicalEditorContributor."+menuId+CAPTION_SUFFIX); //$NON-NLS-1$
  }

  /**
   * Recurses for submenu ids, so Arrange gets a nested Align submenu; each submenu carries its id
   * so that find can locate it later.
   */
  private void addMenuItem(AbstractMultipageEditorContributor contributor, MenuManager menu, String actionId) {
    if (actionId.length() == 0) {
      menu.add(new Separator());
    }
    else {
      if (actionId.startsWith(MENU_PREFIX)) {
        // Returns null for a MENU_ id that is not a key, which would then fail on items.length.
        String[] items = MENUS.get(actionId);
        MenuManager submenu = new MenuManager(getMenuLabel(actionId), actionId);
        menu.add(submenu);
        for (int i=0; i<items.length; i++) {
          addMenuItem(contributor, submenu, items[i]);
        }
      }
      else {
        menu.add(contributor.getAction(actionId));
      }
    }
  }

  @Override
  public void makeMenuContribution(AbstractMultipageEditorContributor contributor, IMenuManager manager) {
    // add arrange menu to manager after the edit menu
    MenuManager arrangeMenu = this.addMenu(getMenuLabel(MENU_ARRANGE), MENU_ARRANGE);
    String[] items = MENUS.get(MENU_ARRANGE);
    for (int i=0; i<items.length; i++) {
      addMenuItem(contributor, arrangeMenu, items[i]);
    }
    // Inserted directly after Edit; because View is also inserted after Edit later on, the final
    // order is Edit, View, Arrange.
    manager.insertAfter(IWorkbenchActionConstants.M_EDIT, arrangeMenu);

    // add duplicate action after the paste action, unless it is already present
    IMenuManager editMenu = (IMenuManager)manager.find(IWorkbenchActionConstants.M_EDIT);
    // The check keeps a repeated contribution from adding Duplicate twice.
    IContributionItem duplicate = editMenu.find(DuplicateAction.getActionId());
    if (duplicate == null) {
      editMenu.insertAfter(ActionFactory.PASTE.getId(), contributor.getAction(DuplicateAction.getActionId()));
    }

    // add view menu to manager after the edit menu
    MenuManager viewMenu = this.addMenu(getMenuLabel(MENU_VIEW), MENU_VIEW);
    items = MENUS.get(MENU_VIEW);
    for (int i=0; i<items.length; i++) {
      addMenuItem(contributor, viewMenu, items[i]);
    }

    // find submenu and fill list of available translations
    MenuManager tr = (MenuManager)viewMenu.find(MENU_TRANSLATIONS);
    // The cast requires the active editor part to be a ModelDesignerGraphicalEditor; the listener
    // below captures this instance and queries it each time the submenu opens.
    final ModelDesignerGraphicalEditor editor = (ModelDesignerGraphicalEditor)contributor.getActiveEditorPart();
    // Starts with the action for a null locale, so the submenu has an entry before any
    // translations are known.
    tr.add(editor.getTranslateAction(null));

    // attach listener which is notified before the submenu is opened 
    tr.addMenuListener(new IMenuListener() {
      // Adds the action while it is temporarily disabled, then restores whatever enabled state it
      // had before.
      private void addActionToMM(IMenuManager mm, IAction a) {
        boolean oldState = a.isEnabled();
        a.setEnabled(false);
        mm.add(a);
        a.setEnabled(oldState);
      }
      // Runs each time before the submenu shows. If the translation list is empty the existing
      // items are kept; otherwise the menu is rebuilt as the null-locale action followed by one
      // action per locale, so two locales give three items.
      public void menuAboutToShow(IMenuManager mm) {
        List<Locale> translations = editor.getAvailableTranslations();
        if (translations.size() > 0) {
          mm.removeAll();
          addActionToMM(mm, editor.getTranslateAction(null));
          for (int i=0; i<translations.size(); i++) {
            addActionToMM(mm, editor.getTranslateAction(translations.get(i)));
          }
        }
      }
    });
    manager.insertAfter(IWorkbenchActionConstants.M_EDIT, viewMenu);
  }

  /**
   * Order is undo, redo, cut, copy, paste, then horizontal alignment, vertical alignment and match
   * width/height, with a separator before each group.
   */
  @Override
  public void makeToolbarContribution(AbstractMultipageEditorContributor commonContributor, IToolBarManager toolbar) {
    addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.UNDO.getId()));
    addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.REDO.getId()));
    addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.CUT.getId()));
    addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.COPY.getId()));
    addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.PASTE.getId()));
    addToolbarSeparator(toolbar);
    addToolbarAction(toolbar, commonContributor.getAction("org.eclipse.gef.align_left"));
    addToolbarAction(toolbar, commonContributor.getAction("org.eclipse.gef.align_center"));
    addToolbarAction(toolbar, commonContributor.getAction("org.eclipse.gef.align_right"));
    addToolbarSeparator(toolbar);
    addToolbarAction(toolbar, commonContributor.getAction("org.eclipse.gef.align_top"));
    addToolbarAction(toolbar, commonContributor.getAction("org.eclipse.gef.align_middle"));
    addToolbarAction(toolbar, commonContributor.getAction("org.eclipse.gef.align_bottom"));
    addToolbarSeparator(toolbar);
    addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.MATCH_WIDTH));
    addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.MATCH_HEIGHT));
  }

  @Override
  public void removeMenuContribution(AbstractMultipageEditorContributor commonContributor, IMenuManager manager) {
    super.removeMenuContribution(commonContributor, manager);
    IMenuManager editMenu = (IMenuManager)manager.find(IWorkbenchActionConstants.M_EDIT);
    // Removes the Duplicate item from the Edit menu after the superclass has removed its own
    // contributions.
    editMenu.remove(DuplicateAction.getActionId());
  }
}
