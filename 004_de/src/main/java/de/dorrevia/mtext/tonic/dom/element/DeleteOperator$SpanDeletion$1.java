/*
 * A comparator that orders operations by their positions, used as a helper of a span deletion.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.operation.Operation;

import java.util.Comparator;

class DeleteOperator$SpanDeletion$1 implements Comparator<Operation> {
    final DeleteOperator.SpanDeletion spanDeletion;

    DeleteOperator$SpanDeletion$1(DeleteOperator.SpanDeletion spanDeletion) {
        this.spanDeletion = spanDeletion;
    }

    @Override
    public int compare(Operation first, Operation other) {
        // The order depends only on getPosition, with true passed as the comparison flag.
        return first.getPosition().compareTo(other.getPosition(), true);
    }
}
