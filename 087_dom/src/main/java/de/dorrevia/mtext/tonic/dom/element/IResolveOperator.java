package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * Resolves the end point of a diff into an operation. Callers must resolve the start and current
 * positions first, because the new end position is kept from crossing them. A null result means
 * nothing needs resolving; a position that cannot be resolved raises OperationFailedException.
 */
public interface IResolveOperator {

    /**
     * This resolves a diff or end point by moving the end position forward or backward so that a valid operation can be created. This
     * is needed when e.g. text is deleted and the end of the selection has to be inside part blocks under some conditions.
     * When resolving the end position we must take the start and current position into account to ensure that the new position
     * does not cross the start or current position which can happen when calculating a resolved position only based on
     * the end position.
     * It is not possible to resolve the diff point when the resolved end position is not allowed.
     *
     * @param dom The document.
     * @param startPosition The start position of the diff. It must be resolved before the end position.
     * @param currentPosition The current position of the diff. It must be resolved before the end position.
     * @param selection The selection which is used to resolve repeating part nodes.
     * @param strict Strict operation resolving. If set no relaxation on resolving code is done. In case of failure to resolve
     *               exception is thrown.
     * @param editMode Flag if editmode or viewmode.
     * @param relatedPart The opt. related part instance that is involved in the operation.
     *
     * @return The complex operation to resolve or null if no operation have to be resolved.
     *
     * @throws OperationFailedException Thrown if the diff point can't be resolved to a valid position.
     */
    ComplexOperation resolve(Document dom, TreePosition startPosition, TreePosition currentPosition, TextSelection selection,
                             boolean strict, boolean editMode, AbstractPartInstance relatedPart)
            throws OperationFailedException;

}
