/*
 * Creation request for a field that also carries the data node the new field is bound to.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldModel;

public class CreateNewFieldRequest extends CreateNewRequest {
    /**
     * CreateFieldAction passes an empty string here when it only probes for support.
     */
    private final String mDataNode;

    public CreateNewFieldRequest(String dataNode) {
        super(FieldModel.class);
        mDataNode = dataNode;
    }

    public String getDataNode() {
        return mDataNode;
    }
}
