package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * The resolve operator resolves all dynamic elements in a document.
 * It delegates to the registered part and data resolve operators.
 */
public class ResolveOperator implements IResolveOperator {

    /**
     * Shared static list. Order matters: each resolver starts from the selection and positions
     * left by the one before it, so part resolution runs before data resolution.
     */
    static List<IResolveOperator> mResolveOperators = new ArrayList<>();

    static {
        mResolveOperators.add(new PartResolveOperator());
        mResolveOperators.add(new DataResolveOperator());
    }

    /**
     * Resolves elements starting from the given position.
     *
     * @param document the document
     * @param position the position
     * @param selection the current text selection (e.g. if elements from a text selection shall
     *                  be resolved), otherwise null.
     * @param instance the current part instance if available
     * @return the resolving operation, or null if nothing was resolved
     * @throws OperationFailedException operation fails
     */
    public ComplexOperation resolveElements(Document document, TreePosition position, TextSelection selection, AbstractPartInstance instance) throws OperationFailedException {
        return resolve(document, position, position, selection, false, true, instance);
    }

    /**
     * Resolves elements starting from the given position.
     *
     * @param document     the document
     * @param caretPosition the caret position
     * @param position     the position
     * @param selection    the current text selection (e.g. if elements from a text selection shall
     *                     be resolved), otherwise null.
     * @param resolveTable If true, the whole table for the given position gets resolved
     * @param resolveForEach If true, for-each parts get resolved as well
     * @param instance     the current part instance if available
     * @return the resolving operation, or null if nothing was resolved
     * @throws OperationFailedException operation fails
     */
    @Override
    public ComplexOperation resolve(Document document, TreePosition caretPosition, TreePosition position, TextSelection selection, boolean resolveTable, boolean resolveForEach, AbstractPartInstance instance) throws OperationFailedException {
        ComplexOperation resolveComplexOperation = ComplexOperation.empty(selection, caretPosition);
        resolveComplexOperation.execute(null);
        for (IResolveOperator iResolveOperator : mResolveOperators) {

            ComplexOperation subResolveOperation = iResolveOperator.resolve(document, caretPosition, position, selection,resolveTable, resolveForEach, instance);
            if (subResolveOperation != null) {
                resolveComplexOperation.addOperation(subResolveOperation);

                // Both the caret and the start position continue from the previous resolver's
                // after position.
                selection = subResolveOperation.getTextSelection();
                caretPosition = subResolveOperation.getAfterPosition();
                position = subResolveOperation.getAfterPosition();
                resolveComplexOperation.setTextSelectionAfter(subResolveOperation.getTextSelection());
                resolveComplexOperation.setAfterPosition(subResolveOperation.getAfterPosition());

            }
        }


        // Null when no resolver produced an operation.
        return resolveComplexOperation.isEmpty() ? null : resolveComplexOperation;
    }
}
