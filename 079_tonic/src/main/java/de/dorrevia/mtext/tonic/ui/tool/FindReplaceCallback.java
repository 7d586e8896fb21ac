/*
 * Gives a find-and-replace tool access to the document, its view, the text selection and caret
 * positions. It also maps a view to its element info.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

public interface FindReplaceCallback
{
	DocumentView getDocumentView();
	
	Document getDocument();
	
	Controller.ElementInfo getElementInfo( ParentedView view );
	
	TextSelection getTextSelection();
	
	ViewTreePosition getCaretPosition();
	
	/**
	 * Turns a tree position within a part instance into a caret position, while the method above
	 * returns the current caret as a view position.
	 */
	CaretPosition getCaretPosition( TreePosition treePosition, AbstractPartInstance partInstance );
}
