package de.dorrevia.moms.stackcascades.view;

/**
 * The stack cascades web view. Its jar (momsStackCascadesView) holds this class and, under
 * resources/, the page index.html, whose script StackCascadesView.init(locale) returns the view:
 * render(model, onStackSelect) shows a message or a stack cascade and returns an object whose
 * setAutoLayout(boolean) arranges the stacks by cascade level or lists them by name.
 */
public final class StackCascadesViewProvider {

	private StackCascadesViewProvider() {
	}
}
