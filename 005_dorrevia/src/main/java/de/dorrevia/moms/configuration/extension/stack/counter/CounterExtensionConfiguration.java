/*
 * Base settings shared by the counter configurations: a flag for error documents and the runtime
 * parameter name that the subclasses register under a resource scope.
 */
package de.dorrevia.moms.configuration.extension.stack.counter;

public class CounterExtensionConfiguration {

    private boolean callForErrorDocuments;
    
    /**
     * Has no default, so while unset the subclasses pass null to addResourceName.
     */
    private String counterRuntimeParameterName;

    public boolean isCallForErrorDocuments() {
        return callForErrorDocuments;
    }

    /**
     * @param _callForErrorDocuments the callForErrorDocuments to set
     */
    public void setCallForErrorDocuments(boolean _callForErrorDocuments) {
        callForErrorDocuments = _callForErrorDocuments;
    }

    public String getCounterRuntimeParameterName() {
        return counterRuntimeParameterName;
    }

    public void setCounterRuntimeParameterName(String counterRuntimeParameterName) {
        this.counterRuntimeParameterName = counterRuntimeParameterName;
    }

}
