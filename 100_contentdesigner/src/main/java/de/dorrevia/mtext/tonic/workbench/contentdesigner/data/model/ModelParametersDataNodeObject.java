/*
 * Editable view of one parameter of the model that a PartRef embeds. The instance's part itself is
 * taken as the PartRef, and the current value expression is captured at construction. setValue
 * replaces the pending value, and isChanged compares it with the expression the PartRef currently
 * holds.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public class ModelParametersDataNodeObject extends AbstractDataNodeObject<DataNode>
{
    private String mNewParamValue;

    public ModelParametersDataNodeObject(DataNode dataNode, DataInstance instance)
    {
        super(dataNode, instance, null, true);

        mNewParamValue = getParamExpression();
    }

    public String getNewParamValue()
    {
        return mNewParamValue;
    }

    @Override
    public PartRef getPartReference()
    {
        // Casts without checking, so the instance's part must be the PartRef.
        return (PartRef)mInstance.getPart();
    }

    public boolean isChanged()
    {
        return !mNewParamValue.equals(getParamExpression());
    }

    public void setValue(String value)
    {
        mNewParamValue = value;
    }
}
