/*
 * Copies a ModelParametersDialog's set operation and return code when it is constructed, so the
 * result stays available as fixed values after the dialog has closed.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog;

import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ModelParametersDialogContent {

    private final Operation mSetOperation;
    private final int        mDialogResult;
    
    /**
     * Build it after the dialog closes; the operation is null unless OK was pressed.
     */
    public ModelParametersDialogContent(ModelParametersDialog dialog) {
        mSetOperation = dialog.getSetOperation();
        mDialogResult = dialog.getReturnCode();
    }
    
    public Operation getSetOperation() {
        return mSetOperation;
    }
    
    public int getDialogResult() {
        return mDialogResult;
    }
}
