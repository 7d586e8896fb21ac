/*
 * Holds a MOMS parameter name, a default paper source flag and the number of an event to call. All
 * three are plain fields with a getter and a setter.
 */
package de.dorrevia.moms.configuration.extension.papersource;

import java.io.Serializable;

public class PaperSourceInfoExtensionConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String momsParameterName;
    private boolean useDefaultPaperSource;
    /**
     * Starts at 0 until setEventToCall is used; any int is stored unchecked.
     */
    private int eventToCall;


    public String getMomsParameterName() {
        return momsParameterName;
    }

    public void setMomsParameterName(String momsParameterName) {
        this.momsParameterName = momsParameterName;
    }

    public int getEventToCall() {
        return eventToCall;
    }

    public void setEventToCall(int eventToCall) {
        this.eventToCall = eventToCall;
    }

    public boolean isUseDefaultPaperSource() {
        return useDefaultPaperSource;
    }

    public void setUseDefaultPaperSource(boolean useDefaultPaperSource) {
        this.useDefaultPaperSource = useDefaultPaperSource;
    }
}
