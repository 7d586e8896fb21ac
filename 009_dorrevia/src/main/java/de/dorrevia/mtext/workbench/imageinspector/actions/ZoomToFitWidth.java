/*
 * Toolbar action that asks the bound editor's image page to zoom so the image fits the width.
 */
package de.dorrevia.mtext.workbench.imageinspector.actions;

import de.dorrevia.mtext.workbench.imageinspector.editors.ImageInspectorEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

public class ZoomToFitWidth extends Action
{
	ImageInspectorEditor mTargetEditor = null;
	
	public void run()
	{
		mTargetEditor.getImagePage().doZoomToFitWidth();
	}
	
	public void setActiveEditor(IEditorPart targetEditor)
	{
		// Must run before run, because the field starts null; the cast fails for other editors.
		mTargetEditor = (ImageInspectorEditor)targetEditor;
	}

}
