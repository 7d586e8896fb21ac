package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;

import org.eclipse.ui.IEditorInput;

/**
 * Editor input whose page type and page layout can be replaced in place.
 */
public interface LayoutBundleEditorInput extends IEditorInput
{
	/**
	 * Updates this editor input with the given page type and page layout.
	 */
	public void update( PageType pageType, PageLayout pageLayout );
}
