/*
 * Runs an operation against a DOM element. applyChanges hands it the part and a wrapped change.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public interface OperationConsumer
{
    public void execute(Element root, Operation operation);
}
