/*
 * Represents a variable proposal that also carries the model resource and model path it belongs
 * to. toString adds both to the base text, for example "...(res:path)", and shows "null" for a
 * missing value.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.VariableName;

public class DataProviderProposal extends VariableProposal
{

    private final String mModelResource;

    private final String mModelPath;

    public DataProviderProposal(VariableName variable, String hint,
            String modelResource, String modelPath)
    {
        super(variable, hint);
        mModelResource = modelResource;
        mModelPath = modelPath;
    }

    public String getModelResource()
    {
        return mModelResource;
    }

    public String getModelPath()
    {
        return mModelPath;
    }

    public String toString()
    {
        return super.toString() + "(" + mModelResource + ":" + mModelPath + ")";
    }

}
