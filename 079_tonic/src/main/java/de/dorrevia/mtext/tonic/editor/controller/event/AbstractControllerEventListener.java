package de.dorrevia.mtext.tonic.editor.controller.event;

import de.dorrevia.mtext.tonic.editor.controller.AbstractEditor;
import de.dorrevia.mtext.tonic.editor.controller.SpecialCharacter;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.view.EditableView;

import java.util.Set;

/**
 * An abstract implementation of the {@link ControllerEventListener} interface.
 * <p>
 * The methods of this class are empty implementations of the {@link ControllerEventListener} interface so that this class can easily be used as a base class for listeners.
 * <p>
 * This class simplifies the creation of listener implementations as only those interface methods must be
 * overridden which are of interest for the listener instance.
 */
public abstract class AbstractControllerEventListener implements ControllerEventListener {
	/**
	 * Every callback is an empty no-op, so subclasses override only the events they handle. Any
	 * method added to ControllerEventListener needs an empty body here too, or every subclass must
	 * implement it.
	 */
	@Override
	public void reformattingStarted(boolean rendering) {
	}

	@Override
	public void reformattingFinished(boolean rendering) {
	}

	@Override
	public void documentRendered(AbstractEditor renderedEditor) {
	}

	@Override
	public void editorFocusLost() {
	}

	@Override
	public void specialCharactersFound(Set<SpecialCharacter> specialCharacters, boolean replaceAllFlag) {
	}

	@Override
	public void propertiesShown(boolean hidden) {
	}

	@Override
	public void showFormatterSymbols(boolean formatterSymbolsVisible) {
	}

	@Override
	public void documentAction(ActionCode actionCode, Object source) {
	}

	@Override
	public void editorAction(ActionCode actionCode, Object source) {
	}

	@Override
	public void editorFocusGained() {
	}

	@Override
	public void userRolesLoaded(String[] userRoles) {
	}

	/**
	 * Called whenever the mouse hovers over a view, so overrides should stay cheap.
	 */
	@Override
	public void editorMouseOver(EditableView view, int x, int y) {
	}

	@Override
	public void instantiationFinished() {
	}

	@Override
	public void toggleResponsivePageMode(boolean collapse) {
	}
}
