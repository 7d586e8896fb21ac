/*
 * Builds the right-click menu of the model designer's graphical viewer from actions looked up by
 * id in the supplied ActionRegistry. buildContextMenu first declares the undo, copy and edit
 * groups and fills in undo and redo. Only when an editor part was given does it add the edit
 * actions, a Convert To submenu with one entry per dialog field type, and a translations submenu
 * built from the part's available locales. The copy group is declared but receives no entries
 * here.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.actions.ConvertSelectionAction;
import de.dorrevia.mtext.workbench.modeldesigner.actions.CopyAction;
import de.dorrevia.mtext.workbench.modeldesigner.actions.DuplicateAction;

import java.util.List;
import java.util.Locale;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Sets up the context menu for model designer editors.
 *
 */
public class ModelDesignerContextMenuProvider extends ContextMenuProvider
{
    /** the action registry. */
    private ActionRegistry mActionRegistry;

    /** the assigned model designer editor part. */
    private ModelDesignerGraphicalEditor mPart;

    public ModelDesignerContextMenuProvider(ModelDesignerGraphicalEditor pPart, EditPartViewer viewer,
            ActionRegistry registry)
    {
        super(viewer);
        // A missing registry is rejected up front because every menu entry is resolved through it;
        // a null part is accepted and limits the menu to undo and redo.
        if (registry == null)
        {
            throw new IllegalArgumentException();
        }
        mActionRegistry = registry;
        mPart = pPart;
    }

    public void buildContextMenu(IMenuManager menu)
    {
        // The named groups must exist before appendToGroup can target them.
        menu.add(new Separator(GEFActionConstants.GROUP_UNDO));
        menu.add(new Separator(GEFActionConstants.GROUP_COPY));
        menu.add(new Separator(GEFActionConstants.GROUP_EDIT));

        // EDIT menu
        menu.appendToGroup(GEFActionConstants.GROUP_UNDO, getAction(ActionFactory.UNDO.getId()));
        menu.appendToGroup(GEFActionConstants.GROUP_UNDO, getAction(ActionFactory.REDO.getId()));

        if (mPart != null)
        {
            IAction copyAction = getAction(ActionFactory.COPY.getId());
            // Only a CopyAction is updated just before it is added, so its state matches the
            // moment the menu opens; other action types are added as found.
            if (copyAction instanceof CopyAction)
            {
                ((CopyAction) copyAction).update();
            }
            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, copyAction);

            // The same variable is reused for the paste and duplicate actions; each is appended to
            // the edit group after copy.
            copyAction = getAction(ActionFactory.PASTE.getId());
            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, copyAction);

            copyAction = getAction(DuplicateAction.getActionId());
            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, copyAction);

            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, getAction(ActionFactory.DELETE.getId()));
            MenuManager ConvertToMenuManager = new MenuManager(Messages
                    .getString("ModelDesignerContextMenuProvider.CONVERT_TO_MENU_LABEL"));
            // Convert To lists seven field types in a fixed order. Each entry is the registry
            // action whose id ConvertSelectionAction derives from that field type.
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.EDITFIELD)));
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.COMBOBOX)));
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.LISTBOX)));
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.CHECKBOX)));
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.DATEFIELD)));
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.MEMOFIELD)));
            ConvertToMenuManager.add(getAction(ConvertSelectionAction.getActionId(DialogFieldType.RADIOGROUP)));

            menu.add(ConvertToMenuManager);

            // translations menu
            MenuManager translSubmenu = new MenuManager(Messages
                    .getString("ModelDesignerContextMenuProvider.TranslationsPopup"));
            List<Locale> languages = mPart.getAvailableTranslations();

            // With no locales, the submenu holds only the two add actions. Otherwise it starts
            // with getTranslateAction(null), then one entry per locale, then a separator. For
            // example, two locales give three translate entries, a separator and the two add
            // actions.
            if (!languages.isEmpty())
            {
                translSubmenu.add(mPart.getTranslateAction(null));

                for (int i = 0; i < languages.size(); i++)
                {
                    translSubmenu.add(mPart.getTranslateAction(languages.get(i)));
                }

                translSubmenu.add(new Separator());
            }

            // The two add actions are always present, whether or not any translations exist.
            translSubmenu.add(mPart.getAddTranslationAction());
            translSubmenu.add(mPart.getAddProjectLanguagesAction());

            menu.add(translSubmenu);
        }
    }

    /**
     * Convenience method for getting an action of the actionRegistry.
     *
     * @param pActionID
     *            the action id
     * @return the action
     */
    public IAction getAction(String pActionID)
    {
        return mActionRegistry.getAction(pActionID);
    }
}
