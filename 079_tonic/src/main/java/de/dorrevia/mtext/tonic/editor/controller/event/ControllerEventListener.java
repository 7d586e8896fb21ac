package de.dorrevia.mtext.tonic.editor.controller.event;

import de.dorrevia.mtext.tonic.editor.controller.AbstractEditor;
import de.dorrevia.mtext.tonic.editor.controller.SpecialCharacter;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.view.EditableView;

import java.util.Set;

/**
 * A listener to controller events.
 */
public interface ControllerEventListener {
	/**
	 * Called, if the automatic formatting of the document has been started.
	 * 
	 * @param rendering <code>true</code> if it the complete document was rendered, <code>false</code> otherwise (e.g. only a part of the document was rendered).
	 */
	public void reformattingStarted(boolean rendering);

	/**
	 * Called, if the automatic formatting of the document has been finished.
	 * 
	 * @param rendering
	 *            <code>true</code> if it was needed to render the complete document, <code>false</code> otherwise (e.g. only a part of the document was rendered).
	 */
	public void reformattingFinished(boolean rendering);
	
	/**
	 * Called, if the document view has been re-rendered. 
	 * 
	 * @param renderedEditor
	 *            The editor which was rendered.
	 */
	public void documentRendered(AbstractEditor renderedEditor);

	/**
	 * Called, if the editor has lost the focus.
	 */
	public void editorFocusLost();

	/**
	 * Called, if the editor got the focus.
	 */
	public void editorFocusGained();
	

	/**
	 * Called, if special characters are present.
	 * 
	 * @param foundSpecialCharacters
	 *            The special characters which were found in the document.
	 * @param replaceAllFlag
	 *            Flag indicating if the special characters were replaced as well.
	 */
	public void specialCharactersFound(Set<SpecialCharacter> foundSpecialCharacters, boolean replaceAllFlag);

	/**
	 * Called, if the properties view is hidden/shown.
	 * 
	 * @param visible
	 *            The new properties visible state.
	 */
	public void propertiesShown(boolean visible);

	/**
	 * Called, if the formatter symbols are visible/hidden.
	 * 
	 * @param visible
	 *            The new state.
	 */
	public void showFormatterSymbols(boolean visible);

	/**
	 * Called, if an action has been executed on the document.
	 * 
	 * @param actionCode
	 *            The action code of the executed action.
	 * @param parameter
	 *            The additional parameter of the triggered action, or <code>null</code>.
	 */
	public void documentAction(ActionCode actionCode, Object parameter);

	/**
	 * Called, if an action has been executed on the editor.
	 * 
	 * @param actionCode
	 *            The action code of the executed action.
	 * @param parameter
	 *            The additional parameter of the triggered action, or <code>null</code>.
	 */
	public void editorAction(ActionCode actionCode, Object parameter);

	/**
	 * Callback called, if the user roles have been loaded.
	 * 
	 * @param userRoles The new user roles.
	 */
	public void userRolesLoaded(String[] userRoles);
	
	/**
	 * Called, whenever the mouse is hovering over the given view.
	 * 
	 * @param view The view which the mouse is over.
	 * @param x The x position, relative to the left border of the view.
	 * @param y The y position, relative to the top border of the view.
	 */
	public void editorMouseOver(EditableView view, int x, int y);
	
	/**
	 * Called, when the controller instantiation finished.
	 */
	public void instantiationFinished();
	
	/**
	 * Called, if the responsive page mode is toggled.
	 * 
	 * @param collapse the new collapse state
	 */
	public void toggleResponsivePageMode(boolean collapse);
}
