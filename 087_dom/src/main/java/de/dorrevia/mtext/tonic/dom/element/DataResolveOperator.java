package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;

/**
 * Resolves data items at a specified element position.
 *
 * @see de.dorrevia.mtext.tonic.dom.Span#resolveDataItem
 */
public class DataResolveOperator implements IResolveOperator {

    /**
     * Resolve data operation.
     *
     * @param document      the DOM.
     * @param caretPosition (optional) the caret position in the DOM.
     * @param position      the position of the resolve action, used if selection is <code>null</code>.
     * @param selection     (optional) a text selection. If not <code>null</code> the data items at its start
     *                      and end positions are resolved.
     * @param resolveTable    not used by this operator.
     * @param resolveForEach  not used by this operator.
     * @param instance      the part instance used when resolving at <code>position</code>.
     * @return the executed operation or <code>null</code> if nothing was resolved.
     * @throws OperationFailedException
     *          if the operation fails.
     */
    @Override
    public ComplexOperation resolve(Document document, TreePosition caretPosition, TreePosition position, TextSelection selection, boolean resolveTable, boolean resolveForEach, AbstractPartInstance instance) throws OperationFailedException {
        // The empty composite is executed before anything is added. Each resolve step is then
        // added and executed into it one at a time.
        ComplexOperation operation = ComplexOperation.empty(selection, caretPosition);
        operation.execute(document);
        // A non-null selection takes precedence; position and instance are then ignored.
        if(selection != null) {
            Element startElement = selection.getStartPosition().resolve(document);
            // Elements that are not spans are skipped without producing an operation.
            if (startElement instanceof Span) {
                Span startSpan = (Span) startElement;
                Operation resolveStartDataOperation = startSpan.resolveDataItem(selection.getStartPosition(), selection.getStartPositionInstance(), UserRolesContext.getUserRolesFromContext());
                if (resolveStartDataOperation != null) {
                    operation.addOperationAndExecute(resolveStartDataOperation, document.getRoot());
                }
            }
            // The end position is resolved only after the start operation has run, so it is looked
            // up in the already changed tree.
            Element endElement = selection.getEndPosition().resolve(document);
            if (endElement instanceof Span) {
                Span endSpan = (Span) endElement;
                Operation resolveEndDataOperation = endSpan.resolveDataItem(selection.getEndPosition(), selection.getEndPositionInstance(), UserRolesContext.getUserRolesFromContext());
                if (resolveEndDataOperation != null) {
                    operation.addOperationAndExecute(resolveEndDataOperation, document.getRoot());
                }
            }
        } else {
            Element element = position.resolve(document);
            if (element instanceof Span) {
                Span span = (Span) element;
                Operation resolveDataOperation = span.resolveDataItem(position, instance, UserRolesContext.getUserRolesFromContext());
                if (resolveDataOperation != null) {
                    operation.addOperationAndExecute(resolveDataOperation, document.getRoot());
                }
            }
        }
        // Returns null when no span produced a resolve operation, so callers must handle null.
        return operation.isEmpty() ? null : operation;
    }

}
