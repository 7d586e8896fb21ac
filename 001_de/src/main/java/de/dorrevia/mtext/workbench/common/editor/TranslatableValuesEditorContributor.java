/*
 * Supplies Edit menu actions for adding a translation and adding project languages to an
 * MTextDesignerEditor. Each contributor builds both actions once, with fixed ids, and buildActions
 * registers them by id. Each action forwards its run to whichever editor setActiveEditor last
 * recorded.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;

public class TranslatableValuesEditorContributor implements AbstractMultipageEditorContributorDelegate 
{
	public static final String ADD_TRANSLATION_ACTION = "_AddTranslation";
	public static final String ADD_PROJECT_LANGUAGES_ACTION = "_AddProjectLanguages";
	
	private IAction mAddTranslationAction = new Action(Messages.getString("MTextDesignerEditor.ADD_TRANSLATION_TITLE"))
		{
			public void run() 
			{			
				// Does nothing until an MTextDesignerEditor has been made active.
				if (mEditor != null)
					mEditor.performAddTranslation();
			}
		};
		
	private IAction mAddProjectLanguagesAction;
		
	/**
	 * Keeps the last MTextDesignerEditor seen; activating another editor type does not clear it.
	 */
	MTextDesignerEditor mEditor;
		
	public TranslatableValuesEditorContributor()
	{
		mAddTranslationAction.setId(ADD_TRANSLATION_ACTION);
		
		mAddProjectLanguagesAction = new Action(Messages.getString("MTextDesignerEditor.ADD_PROJECT_LANGUAGES_TITLE"))
			{
				public void run() 
				{			
					if (mEditor != null)
						mEditor.performAddProjectLanguages();
				}
			};			
		mAddProjectLanguagesAction.setId(ADD_PROJECT_LANGUAGES_ACTION);
	}

	public IAction getAction(IEditorPart editor, String actionID) 
	{
		// An action is returned only when no editor is passed and the id is the same String object
		// as the constant, since == compares references. Every other call gets null.
		if ((editor == null) && (actionID == ADD_TRANSLATION_ACTION))
			return mAddTranslationAction;
		
		if ((editor == null) && (actionID == ADD_PROJECT_LANGUAGES_ACTION))
			return mAddProjectLanguagesAction;
		
		return null;
	}

	public void contributeToMenu(IMenuManager menuManager) 
	{
		IMenuManager edit = (IMenuManager) menuManager.find(IWorkbenchActionConstants.M_EDIT);
		// Both actions go to the end group of the Edit menu, with the translation action first.
		edit.appendToGroup(IWorkbenchActionConstants.EDIT_END, mAddTranslationAction);
		edit.appendToGroup(IWorkbenchActionConstants.EDIT_END, mAddProjectLanguagesAction);
	}

	public void buildActions(AbstractMultipageEditorContributor target) 
	{
		target.addActionKey(ADD_TRANSLATION_ACTION);
		target.addActionKey(ADD_PROJECT_LANGUAGES_ACTION);
	}

	public void setActiveEditor(IEditorPart part) 
	{
		if (part instanceof MTextDesignerEditor)
			mEditor = (MTextDesignerEditor) part;
	}

	public void setActivePage(IEditorPart part) 
	{	
	}
}
