/*
 * Toolbar action that forwards to the zoom-in routine of the bound editor's image page.
 */
package de.dorrevia.mtext.workbench.imageinspector.actions;

import de.dorrevia.mtext.workbench.imageinspector.editors.ImageInspectorEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

public class ZoomIn extends Action
{
	ImageInspectorEditor mTargetEditor = null;
	
	public void run()
	{
		mTargetEditor.getImagePage().doZoomIn();
	}
	
	public void setActiveEditor(IEditorPart targetEditor)
	{
		// Must run before run, because the field starts null; the cast fails for other editors.
		mTargetEditor = (ImageInspectorEditor)targetEditor;
	}

}
