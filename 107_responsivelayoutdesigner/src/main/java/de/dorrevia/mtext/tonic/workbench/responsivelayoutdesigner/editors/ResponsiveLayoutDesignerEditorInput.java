package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;

import org.eclipse.ui.IEditorInput;

/**
 * The interface provides methods for an input of the responsive layout designer editor.
 */
public interface ResponsiveLayoutDesignerEditorInput extends IEditorInput
{
	/**
	 * Updates the responsive layout model.
	 * @param oldResponsiveLayout the old responsive layout which should be replaced
	 * @param newResponsiveLayout the new responsive layout
	 */
	public void updateResponsiveLayout(ResponsiveLayout oldResponsiveLayout, ResponsiveLayout newResponsiveLayout);
}
