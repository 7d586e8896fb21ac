/*
 * Adapts the editor Controller to the SpellCheckDialogCallback interface that the spell-check
 * dialog calls. Every getter except getUI forwards to the controller or to one of its helpers, so
 * values are read live on each call rather than cached. The UI is the one given at construction.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.ui.tool.SpellCheckDialogCallback;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.List;

public class SpellCheckDialogControllerCallback implements SpellCheckDialogCallback
{
	private final Controller mController;
	private final UI mUI;

	/**
	 * Constructor
	 * 
	 * @param controller
	 * @param ui
	 */
	public SpellCheckDialogControllerCallback(final Controller controller, final UI ui)
	{
		mController = controller;
		mUI = ui;
	}

	@Override
	public DocumentView getDocumentView()
	{
		return mController.getDocumentView();
	}

	@Override
	public Document getDocument()
	{
		return mController.getDocument();
	}

	@Override
	public Controller.ElementInfo getElementInfo(final ParentedView view)
	{
		return mController.getElementInfo(view);
	}

	@Override
	public List<? extends ParentedView> getElementViews(final Element element)
	{
		return mController.getElementViews(element);
	}

	@Override
	public TextSelection getTextSelection()
	{
		// The selection is fetched from the controller's selection handler on each call, so it
		// reflects any change the dialog made.
		return mController.getTextSelectionHandler().getTextSelection();
	}

	@Override
	public ViewTreePosition getCaretPosition()
	{
		// Returns the caret's position in the view tree, not a position in the document model.
		return mController.getCaret().getViewPosition();
	}

	@Override
	public SpellCheckManager getSpellCheckManager()
	{
		return mController.getSpellCheckManager();
	}

	@Override
	public ElementOperator getElementOperator()
	{
		return mController.getElementOperator();
	}

	@Override
	public UI getUI()
	{
		return mUI;
	}
}
