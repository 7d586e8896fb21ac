/*
 * A strict-order complex operation tied to an element move. It keeps a reference to its creating
 * ElementMoveOperator and asks for a full reformat in every case.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.marker.MarkerFullReformatSuppressedListener;
import de.dorrevia.mtext.tonic.dom.operation.StrictOrderComplexOperation;

class DeleteOperator$ElementMoveOperator$1 extends StrictOrderComplexOperation {
    final DeleteOperator.ElementMoveOperator elementMoveOperator;

    DeleteOperator$ElementMoveOperator$1(DeleteOperator.ElementMoveOperator elementMoveOperator) {
        super();
        this.elementMoveOperator = elementMoveOperator;
    }

    @Override
    public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
        // Both arguments are ignored, so no DOM state or suppression listener can turn off the
        // full reformat.
        return true;
    }
}
