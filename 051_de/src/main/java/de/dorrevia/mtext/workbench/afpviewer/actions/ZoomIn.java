/*
 * Calls zoomIn on the bound editor's viewer page; setActiveEditor must first supply an
 * AFPViewerEditor, or the cast or the call in run fails.
 */
package de.dorrevia.mtext.workbench.afpviewer.actions;

import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

public class ZoomIn extends Action
{
	AFPViewerEditor mTargetEditor = null;

	public void run ()
	{
		mTargetEditor.getViewerPage().zoomIn ();
	}

	public void setActiveEditor (IEditorPart targetEditor)
	{
		mTargetEditor = (AFPViewerEditor)targetEditor;
	}
}
