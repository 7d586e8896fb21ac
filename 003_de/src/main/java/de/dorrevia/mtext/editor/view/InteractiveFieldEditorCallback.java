package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

/**
 * Callback interface for the editor.<ul>
 * <li> Link the field validation panel in the editor to the field editor window
 * <li> Link the refresh data model button in the editor to the refresh action 
 * 		in the field editor window
 * </ul>
 */
public interface InteractiveFieldEditorCallback {

	/**
	 * Text for the editor's field validation panel.
	 */
	public void setValidationMessage(String message);
	
	/**
	 * Shows or hides the editor's refresh data model button.
	 */
	public void showRefreshDataModelsButton(boolean visible);
	
	public void refreshDataModels();
	
	public void scrollToView(FormComponent component);
}
