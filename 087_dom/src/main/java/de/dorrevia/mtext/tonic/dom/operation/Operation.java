/*
 * Contract for an edit on an element tree: execute applies it, and undo and redo reverse and
 * reapply it against a given dom, each returning a TreePosition, while the getters report
 * position, selection, title and follow-up needs.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public interface Operation {

	TreePosition execute(Element dom) throws OperationFailedException;

	TreePosition undo(Element dom) throws OperationFailedException;

	TreePosition redo(Element dom) throws OperationFailedException;

	String name();

	TreePosition getPosition();

	TreePosition getChangedPosition();

	TextSelection getTextSelection();

	boolean isInstantiationRequired();

	String getTitle();

	boolean isReformatRequired();

	boolean isExecuted();

}
