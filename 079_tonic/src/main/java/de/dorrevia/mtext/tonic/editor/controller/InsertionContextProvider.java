/*
 * Read-only access to a part instance and a caret tree position, for code that inserts content.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public interface InsertionContextProvider {

	AbstractPartInstance getInstance();

	TreePosition getCaretPosition();

}
