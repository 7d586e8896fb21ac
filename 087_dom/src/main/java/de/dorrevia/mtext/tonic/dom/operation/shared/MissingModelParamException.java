/*
 * Signals an operation failure caused by missing model parameters. It keeps the list of missing
 * parameter definitions exactly as given, and getMissingParams returns that list.
 */
package de.dorrevia.mtext.tonic.dom.operation.shared;

import de.dorrevia.mtext.tonic.data.ParamDef;

import java.util.List;

public class MissingModelParamException extends OperationFailedException
{
    private static final long serialVersionUID = 1L;

    private final List<ParamDef> mMissingParams;

    public MissingModelParamException(String message, List<ParamDef> missingParams)
    {
        super(message);
        mMissingParams = missingParams;
    }

    public List<ParamDef> getMissingParams()
    {
        return mMissingParams;
    }
}
