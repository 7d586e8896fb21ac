/*
 * Toolbar action that moves the bound editor one page back, reports the new page number plus one
 * to its action bar contributor, and refreshes the previous-page and next-page toolbar items.
 */
package de.dorrevia.mtext.workbench.imageinspector.actions;

import de.dorrevia.mtext.workbench.imageinspector.editors.ImageInspectorEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorPart;

public class PreviousImagePage extends Action
{

/**
 * Stays null until setActiveEditor runs, so run needs that call first.
 */
ImageInspectorEditor mTargetEditor = null;
	
	public void run()
	{
		mTargetEditor.setPreviousPage();
		// The page is read after stepping back, so going from editor page 3 to 2 reports 3.
		mTargetEditor.getActionBarContributor().setCurrentPage(mTargetEditor.getCurrentPage() + 1);
		IContributionItem[] items = mTargetEditor.getActionBarContributor().getActionBars().getToolBarManager().getItems();
		// Only the items whose IDs match the two navigation actions get update; items without an
		// ID are skipped.
		for (IContributionItem item : items)
        {
			String id = item.getId();
			if (id != null && (id.equals("de.dorrevia.mtext.workbench.imageinspector.prevPage") 
					|| id.equals("de.dorrevia.mtext.workbench.imageinspector.nextPage")))
			{
				item.update();
			}
        }
	}
	
	public void setActiveEditor(IEditorPart targetEditor)
	{
		// The cast fails for any other editor type.
		mTargetEditor = (ImageInspectorEditor)targetEditor;
	}


}
