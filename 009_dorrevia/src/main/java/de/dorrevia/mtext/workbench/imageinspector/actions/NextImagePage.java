/*
 * Toolbar action that moves the bound editor one page forward, passes the new page number to its
 * action bar contributor, and then refreshes only the previous-page and next-page toolbar items.
 */
package de.dorrevia.mtext.workbench.imageinspector.actions;

import de.dorrevia.mtext.workbench.imageinspector.editors.ImageInspectorEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorPart;

public class NextImagePage extends Action
{
	/**
	 * Null until setActiveEditor is called, so run depends on that call coming first.
	 */
	ImageInspectorEditor mTargetEditor = null;
	
	public void run()
	{
		mTargetEditor.setNextPage();
		// Reads the page after the step and adds one, so editor page 2 is reported as 3.
		mTargetEditor.getActionBarContributor().setCurrentPage(mTargetEditor.getCurrentPage() + 1);
		IContributionItem[] items = mTargetEditor.getActionBarContributor().getActionBars().getToolBarManager().getItems();
		// Items are matched by ID, so only the two navigation buttons refresh; any other item, and
		// any item with no ID, is left alone.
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
		// Any editor that is not an ImageInspectorEditor fails this cast with a
		// ClassCastException.
		mTargetEditor = (ImageInspectorEditor)targetEditor;
	}

}
