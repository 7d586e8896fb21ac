/*
 * Moves the bound editor's viewer page back by one page, then asks the action bar contributor to
 * refresh its page controls so they match the new position.
 */
package de.dorrevia.mtext.workbench.afpviewer.actions;

import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerActionBarContributor;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

public class NavPrevPage extends Action
{
	AFPViewerEditor mTargetEditor = null;
	AFPViewerActionBarContributor mActionBarContributor = null;

	/**
	 * Both setters must have been called first, since run dereferences both fields without a
	 * check.
	 */
	public void run ()
	{
		mTargetEditor.getViewerPage().prevPage ();
		mActionBarContributor.enablePageControl ();
	}

	public void setActiveEditor (IEditorPart targetEditor)
	{
		mTargetEditor = (AFPViewerEditor)targetEditor;
	}
	
	public void setActionBarContributor (AFPViewerActionBarContributor contributor)
	{
		mActionBarContributor = contributor;
	}
}
