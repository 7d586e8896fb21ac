/*
 * Answers each find/replace callback by delegating straight to the controller given at
 * construction. It reaches into the controller's text selection handler for the selection and into
 * its caret for the caret position. The class keeps no state of its own beyond that controller
 * reference.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.ui.tool.FindReplaceCallback;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

/**
 * {@link FindReplaceCallback} implementation that delegates to a {@link Controller}.
 */
@SuppressWarnings("javadoc")
public class FindReplaceControllerCallback implements FindReplaceCallback {
    private final Controller mController;

    public FindReplaceControllerCallback(Controller controller) {
        mController = controller;
    }

    @Override
    public DocumentView getDocumentView() {
        return mController.getDocumentView();
    }

    @Override
    public Document getDocument() {
        return mController.getDocument();
    }

    @Override
    public Controller.ElementInfo getElementInfo(ParentedView view) {
        return mController.getElementInfo(view);
    }

    @Override
    public TextSelection getTextSelection() {
        // Reads the selection at call time, so each call sees the controller's current selection
        // rather than a stored copy.
        return mController.getTextSelectionHandler().getTextSelection();
    }

    @Override
    public ViewTreePosition getCaretPosition() {
        // This overload returns the caret's current view-tree position.
        return mController.getCaret().getViewPosition();
    }

    @Override
    public CaretPosition getCaretPosition(TreePosition position, AbstractPartInstance instance) {
        // The inclusive flag is read from the position itself, so the position must not be null;
        // the controller computes the caret position within the given part instance.
        return mController.calculateCaretPosition(position, position.isInclusive(), instance);
    }
}
