/*
 * Callbacks for requests against the model: select models given directly, by element id or by data
 * node id; run a ComplexOperation; and report whether a model may be edited.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors;

import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;

public interface IModelRequestListener {
    void handleSelectElementsRequest(BasicModel[] models);
    void handleSelectElementByIdRequest(String elementId);
    void handleSelectElementByDataNodeRequest(String dataNodeId);
    void handleOperationExecutionRequest(ComplexOperation operation);
    boolean handleCanBeEditedRequest(BasicModel model);
}
