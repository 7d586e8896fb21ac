/*
 * Replaces one named parameter of an OutputSettingsRef with a new value as a data change
 * operation. The old value is read in the constructor, so the operation must be created before the
 * reference is changed by other means. Execute and redo write the new value and undo writes the
 * captured old one, each by building a fresh Param and swapping it in through replaceParam. Every
 * step reports the reference's parent as the affected tree position.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OutputSettingsRefParamExpressionChangeOperation extends AbstractDataChangeOperation
{
    private OutputSettingsRef mOSRef;

    private String mParamName;

    private String mParamNewValue;

    private String mParamOldValue;

    public OutputSettingsRefParamExpressionChangeOperation(OutputSettingsRef osRef,
        String paramName, String paramNewValue)
    {
        super(false, null);
        mOSRef = osRef;
        mParamName = paramName;
        mParamNewValue = paramNewValue;
        // Captured here rather than at execute time; doUndo restores exactly this value.
        mParamOldValue = osRef.getParamValueByName(mParamName);
    }

    @Override
    protected TreePosition doExecute(Element dom) throws OperationFailedException
    {
        changeOSRefParamValue(mParamNewValue);
        return getPosition();
    }

    @Override
    public TreePosition getPosition()
    {
        return new TreePosition(mOSRef.getParent());
    }

    private void changeOSRefParamValue(String newValue) throws OperationFailedException
    {
        Param oldParam = mOSRef.getParam(mParamName);
        try
        {
            // If building the Param throws, replaceParam is never reached and the reference keeps
            // its old parameter. The SerializationException is rethrown as
            // OperationFailedException with the same message and cause.
            Param newParam = Param.newParam(mParamName, newValue);
            mOSRef.replaceParam(oldParam, newParam);
        }
        catch (SerializationException e)
        {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isUndoRedoAllowed()
    {
        return false;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
        changeOSRefParamValue(mParamOldValue);
        return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
        changeOSRefParamValue(mParamNewValue);
        return getPosition();
    }

}
