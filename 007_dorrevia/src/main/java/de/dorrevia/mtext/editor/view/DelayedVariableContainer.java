package de.dorrevia.mtext.editor.view;

/**
 * Implementations resolve OLE field variables that could not be evaluated during formatting.
 */
public interface  DelayedVariableContainer {
    /** Called if a evaluation of an OLE field failed, and needs to be performed later, when the formatting is complete
     *
     * @param podId the pod ID or -1.
     * @param singleEvalVariables the variables of this container to be evaluated with this field name.
     */
    void resolveDelayedVariables(int podId, String singleEvalVariables);
}
