package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.List;

/**
 * Gives spell checking access to the document, the documentView and some operations.
 */
public interface SpellCheckDialogCallback {

	/**
	 * Get the document view.
	 */
	DocumentView getDocumentView();

	/** Get the document.
	 */
	Document getDocument();

	/**
	 * Returns the controller's element info for a view.
	 */
	Controller.ElementInfo getElementInfo(ParentedView view);

	/**
	 * Get the views of the given element.
	 */
	List<? extends ParentedView> getElementViews(Element parent);

	/**
	 * Get the current text selection.
	 */
	TextSelection getTextSelection();

	/**
	 * Caret position in the view tree, unlike the model positions returned by getTextSelection.
	 */
	ViewTreePosition getCaretPosition();

	SpellCheckManager getSpellCheckManager();

	/**
	 * Operator used to build element operations on the document.
	 */
	ElementOperator getElementOperator();

	UI getUI();

}
