/*
 * Adds and removes the menu and toolbar entries of the graphical content designer editor, taking
 * each action by id from the common multipage contributor. The static MENUS table describes the
 * View menu, and addMenuItem walks it recursively: empty ids become separators, MENU_-prefixed ids
 * become submenus with captions from Messages, and any other id becomes the matching action.
 * makeMenuContribution also adds a save-test-document action to the File menu, and
 * removeMenuContribution takes it out again. The toolbar methods add grouped actions and later
 * clear the toolbar. On deactivation the page controller of the editor is sent
 * SHOW_FIND_REPLACE_DIALOG with false.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;

public class ContentDesignerGraphicalEditorContributor extends
		AbstractSinglePageActionBarContributor {
	static final String CAPTION_SUFFIX = "_CAPTION";
	static final String MENU_PREFIX = "MENU_";
	static final String MENU_VIEW = MENU_PREFIX + "VIEW";
	
	/**
	 * Each key is a MENU_-prefixed menu id and each value is that menu's ordered item ids. An
	 * empty string marks a separator, and a MENU_-prefixed item names a nested menu that is also
	 * looked up here. The other ids are matched against the actions of the common contributor, so
	 * they must be the same strings that it registers.
	 */
	static final HashMap<String, String[]> MENUS = new HashMap<String, String[]>();
	static {
		MENUS.put(MENU_VIEW, new String[] {
			"ActionCode." + ActionCode.ZOOM_IN,
			"ActionCode." + ActionCode.ZOOM_OUT,
			"ActionCode." + ActionCode.ZOOM,
			"",
			"de.dorrevia.mtext.tonic.workbench.contentdesigner.toggleRulers",
			"de.kwoft.mtext.tonic.workbench.contentdesigner.showSpecialCharacters",
			"de.kwoft.mtext.tonic.workbench.contentdesigner.showStructureTree",
			"de.kwoft.mtext.tonic.workbench.contentdesigner.showUIContributions",
			"de.kwoft.mtext.tonic.workbench.contentdesigner.designMode",
			"de.kwoft.mtext.tonic.workbench.contentdesigner.toggleResponsivePageMode",
		});
	}

	/**
	 * Builds the message key from the menu id, so MENU_VIEW looks up
	 * ContentDesignerGraphicalEditorContributor.MENU_VIEW_CAPTION.
	 */
	static String getMenuLabel(String pMenuId) {
		return Messages.getString("ContentDesignerGraphicalEditorContributor." + pMenuId + CAPTION_SUFFIX);
	}
	
	/**
	 * Adds one entry to pMenu and recurses for nested menus, so the table can nest submenus to any
	 * depth.
	 */
	private void addMenuItem(AbstractMultipageEditorContributor pCommonContributor, MenuManager pMenu,
			String pItemId) {
		if (pItemId.length() == 0) {
			pMenu.add(new Separator());
		} else if (pItemId.startsWith(MENU_PREFIX)) {
			String[] items = MENUS.get(pItemId);
			MenuManager submenu = new MenuManager(getMenuLabel(pItemId));
			pMenu.add(submenu);
			for (int i = 0; i < items.length; i++) {
				addMenuItem(pCommonContributor, submenu, items[i]);
			}
			return;
		} else {
			IAction action = pCommonContributor.getAction(pItemId);
			if (action != null) {
				pMenu.add(action);
			} else {
				// A missing action is logged and skipped, so the rest of the menu is still built.
				CommonPlugin.logError(getClass(),
						"No action found for " + pItemId);
			}
		}
	}

	public void removeMenuContribution(
			AbstractMultipageEditorContributor pCommonContributor,
			IMenuManager pMenuManager) {
		super.removeMenuContribution(pCommonContributor, pMenuManager);

		// Removes the save-test-document entry that makeMenuContribution put into the File menu.
		// The find check leaves a File menu without that entry untouched.
		IMenuManager fileMenu = pMenuManager.findMenuUsingPath("file");
		if (fileMenu != null
				&& fileMenu.find("de.kwoft.mtext.tonic.workbench.contentdesigner.saveTestDocument") != null) {
			fileMenu.remove("de.kwoft.mtext.tonic.workbench.contentdesigner.saveTestDocument");
		}
	}

	public void makeMenuContribution(AbstractMultipageEditorContributor pCommonContributor, IMenuManager pMenu) {
		// The View menu is filled from the table and then placed directly after the workbench Edit
		// menu.
		MenuManager arrangeMenu = addMenu(getMenuLabel(MENU_VIEW), MENU_VIEW);
		
		String[] menuItems = MENUS.get(MENU_VIEW);
        for (int i = 0; i < menuItems.length; i++) {
			addMenuItem(pCommonContributor, arrangeMenu, menuItems[i]);
		}
			
		pMenu.insertAfter(IWorkbenchActionConstants.M_EDIT, arrangeMenu);

		IMenuManager fileMenu = pMenu.findMenuUsingPath("file");
		// The find check keeps the save-test-document action from being inserted twice when
		// contributions are made again. The action goes right after the Save All entry.
		if (fileMenu != null
				&& fileMenu.find("de.kwoft.mtext.tonic.workbench.contentdesigner.saveTestDocument") == null) {
			fileMenu.insertAfter(ActionFactory.SAVE_ALL.getId(),
					pCommonContributor
							.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.saveTestDocument"));
		}
	}

	public void makeToolbarContribution(
			AbstractMultipageEditorContributor pCommonContributor,
			IToolBarManager pToolBarManager) {
		super.makeToolbarContribution(pCommonContributor, pToolBarManager);

		// The toolbar is laid out in four groups split by separators: view toggles, refresh, the
		// test-target and layout drop-downs, and the test document actions.
		addToolbarSeparator(pToolBarManager);
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.showStructureTree"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.showUIContributions"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.designMode"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.showSpecialCharacters"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.toggleResponsivePageMode"));

		addToolbarSeparator(pToolBarManager);
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction(ActionFactory.REFRESH.getId()));

		addToolbarSeparator(pToolBarManager);
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.testDestinationDropDown"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.mediumSelectionDropDown"));
		addToolbarAction(pToolBarManager,
				pCommonContributor.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.pageLayoutVisualization"));
		addToolbarSeparator(pToolBarManager);

		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.saveTestDocument"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.sendTestDocument"));
		addToolbarAction(pToolBarManager, pCommonContributor
				.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.testInEndUserEditor"));
	}

	public void removeToolbarContribution(
			AbstractMultipageEditorContributor pCommonContributor,
			IToolBarManager pToolBarManager) {
		super.removeToolbarContribution(pCommonContributor, pToolBarManager);

		// Clears the whole toolbar manager, not only the entries added in makeToolbarContribution,
		// after the superclass has done its own removal.
		pToolBarManager.removeAll();
	}

	public void deactivate(IEditorPart pEditorPart) {
		super.deactivate(pEditorPart);

		// The cast relies on this contributor being created only for
		// ContentDesignerGraphicalEditor parts, which is how the factory maps it.
		ContentDesignerGraphicalEditor editor = (ContentDesignerGraphicalEditor) pEditorPart;

		try {
			ContentDesignerPage page = editor.getPage();
			// A null or disposed page is skipped. A failed operation is ignored, so deactivation
			// still completes.
			if (page != null && !page.isDisposed()) {
				page.getController().performAction(
						ActionCode.SHOW_FIND_REPLACE_DIALOG, Boolean.FALSE);
			}
		} catch (OperationFailedException e) {
			// ignore
		}
	}	
}
