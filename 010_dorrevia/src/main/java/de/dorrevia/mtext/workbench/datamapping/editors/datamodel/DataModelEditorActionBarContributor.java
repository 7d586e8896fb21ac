/*
 * Builds the menus and global undo/redo handlers for data model editors. Each time an editor is
 * activated, setActiveEditor removes the menus from the earlier activation and calls
 * makeContribution. That adds a View menu holding a Translations submenu, which is rebuilt every
 * time it opens, and it routes undo/redo to the editor's own actions when the editor has an undo
 * context. A default locale is stored statically behind class-level synchronization and shared by
 * all instances; it is pushed onto any editor whose current locale differs from it. The ids of
 * registered handlers are kept in a map so that dispose can reset them.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

public class DataModelEditorActionBarContributor extends
		AbstractSinglePageActionBarContributor {

	/**
	 * Null is a valid value: when the default is null, makeContribution sets an editor with a
	 * non-null locale back to null.
	 */
	private static Locale defaultLocale = null;

	static final String CAPTION_SUFFIX = "_CAPTION";
	static final String MENU_PREFIX = "MENU_";
	static final String MENU_VIEW = "MENU_VIEW";
	static final String MENU_TRANSLATIONS = "MENU_TRANSLATIONS";

	// The last activated editor; its menu contributions are removed when
	// another editor gets activated.
	private IDataModelEditor mPreviousEditor;

	public static synchronized void setDefaultLocale(Locale locale) {
		defaultLocale = locale;
	}

	public static synchronized Locale getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * Builds a message key from the menu id, so MENU_VIEW looks up
	 * "MetadataEditorComposite.MENU_VIEW_CAPTION".
	 */
	static String getMenuLabel(String menuId) {
		return Messages.getString("MetadataEditorComposite." + menuId
				+ CAPTION_SUFFIX);
	}

	/**
	 * Holds each id passed to registerGlobalAction, with the last action given, which may be null;
	 * dispose resets every id stored here.
	 */
	private Map<String, IAction> mGlobalActions = new HashMap<String, IAction>();

	@Override
	public void makeMenuContribution(AbstractMultipageEditorContributor contributor,
			IMenuManager manager) {
		// The active part is used directly if it implements IDataModelEditor and is otherwise
		// asked for an adapter, which may be null; makeContribution then adds nothing.
		IDataModelEditor datamodelEditor = (contributor.getActiveEditorPart() instanceof IDataModelEditor) ? 
				(IDataModelEditor) contributor.getActiveEditorPart():
					(IDataModelEditor) contributor.getActiveEditorPart().getAdapter(IDataModelEditor.class);
				

		// The editor's own menus are added before the superclass contributes its entries.
		makeContribution(manager, datamodelEditor);
		super.makeMenuContribution(contributor, manager);
	}

	/**
	 * Places the menu contributions for the given editor into the given
	 * MenuManager. The contributions depend on the translations of the editor.
	 */
	private void makeContribution(IMenuManager manager, 
			final IDataModelEditor datamodelEditor) {
		if (datamodelEditor != null) {
			Locale currentLocale = datamodelEditor.getCurrentLocale();
			// True whenever the default and current locales differ, including when exactly one of
			// them is null; equal locales leave the editor untouched.
			if ((getDefaultLocale() == null && currentLocale != null)
					|| (getDefaultLocale() != null && !getDefaultLocale()
							.equals(currentLocale))) {
				List<Locale> availableTranslations = datamodelEditor
						.getAvailableTranslations();
				// A non-null default is applied only if the editor offers it, so a German default
				// on an editor with only English and French keeps that editor's locale.
				if (getDefaultLocale() == null
						|| availableTranslations.contains(getDefaultLocale())) {
					// Apply the default Locale to the editor
					datamodelEditor.setCurrentLocale(getDefaultLocale());
				}
			}

			// Add the view menu after the "edit" MenuContribution.
			IMenuManager viewMenu = addMenu(getMenuLabel(MENU_VIEW), MENU_VIEW);
			// insertAfter needs an item with id "edit" to already be in the manager.
			manager.insertAfter("edit", viewMenu);

			// Add Menu containing all translations available.
			final IMenuManager tr = new MenuManager(
					getMenuLabel(MENU_TRANSLATIONS), MENU_TRANSLATIONS);
			viewMenu.add(tr);
			// Gives the submenu an entry before it is first opened; the listener below replaces it
			// on every opening.
			tr.add(datamodelEditor.getTranslateAction(null));

			tr.addMenuListener(new IMenuListener() {

				@Override
				public void menuAboutToShow(IMenuManager mm) {
					List<Locale> translations = datamodelEditor
							.getAvailableTranslations();

					// The list is rebuilt from scratch on each opening so that translations added
					// or removed since the last opening show up without duplicate entries.
					mm.removeAll();
					mm.add(datamodelEditor.getTranslateAction(null));
					if (translations.size() > 0) {
						for (int i = 0; i < translations.size(); i++) {
							mm.add(datamodelEditor
									.getTranslateAction(translations.get(i)));
						}
					}
				}

			});

		}
	}

	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		super.setActiveEditor(targetEditor);

		IActionBars actionBars = getActionBars();
		if (actionBars == null) {
			return;
		}

		// With no active editor, undo and redo get null handlers so they no longer point at a
		// previous editor's actions.
		if (targetEditor == null) {
			registerGlobalAction(ActionFactory.UNDO.getId(), null, actionBars);
			registerGlobalAction(ActionFactory.REDO.getId(), null, actionBars);
			return;
		}

		IDataModelEditor datamodelEditor =  (targetEditor instanceof IDataModelEditor) ? 
				(IDataModelEditor) targetEditor:
					(IDataModelEditor) targetEditor.getAdapter(IDataModelEditor.class);
		
		// The menus from the earlier activation are removed before makeContribution adds a fresh
		// View menu for this editor.
		if (mPreviousEditor != null) {
			removeMenuContribution(null, actionBars.getMenuManager());
		}

		// add particular MenuContribution
		makeContribution(actionBars.getMenuManager(), datamodelEditor);
		// Stored even when null; makeContribution adds nothing in that case, so the next
		// activation skips the removal.
		mPreviousEditor = datamodelEditor;
		// Only a concrete DataModelEditor with an undo context has undo/redo rebound; any other
		// editor leaves the current handlers as they are.
		if (targetEditor instanceof DataModelEditor) {
			DataModelEditor editor = (DataModelEditor) targetEditor;
			IUndoContext undoContext = editor.getUndoContext();
			if (undoContext != null) {
				registerGlobalAction(ActionFactory.UNDO.getId(),
						editor.getAction(ActionFactory.UNDO.getId()), actionBars);
				registerGlobalAction(ActionFactory.REDO.getId(),
						editor.getAction(ActionFactory.REDO.getId()), actionBars);
			}			
		}

		// Makes the workbench pick up the changed global handlers.
		actionBars.updateActionBars();
	}

	/**
	 * Records the id as well, so that dispose can reset this handler later.
	 */
	private void registerGlobalAction(String id, IAction action,
			IActionBars actionBars) {
		actionBars.setGlobalActionHandler(id, action);
		mGlobalActions.put(id, action);
	}

	@Override
	public void dispose() {
		IActionBars actionBars = getActionBars();
		if (mGlobalActions != null) {
			for (Map.Entry<String, IAction> entry : mGlobalActions.entrySet()) {
				String id = entry.getKey();
				if (actionBars != null) {
					actionBars.setGlobalActionHandler(id, null);
				}
			}
			mGlobalActions.clear();
		}
		// After the tracked handlers are reset, every remaining handler is cleared and the tool
		// bar, status line and menu managers are emptied before the superclass disposes.
		if (actionBars != null) {
			actionBars.clearGlobalActionHandlers();
			actionBars.getToolBarManager().removeAll();
			actionBars.getStatusLineManager().removeAll();
			actionBars.getMenuManager().removeAll();
		}
		super.dispose();
	}
}
