/*
 * Describes one instant stack: its name, whether it runs synchronously, and the parameter name and
 * value it applies to. Values are fixed at construction and read through getters only.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import java.io.Serializable;

public class InstantStackSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String instantStackName;

    private boolean runSynchronously;

    private String parameterName;

    private String parameterValue;

    public InstantStackSettings(String instantStackName, boolean runSynchronously, String parameterName,
        String parameterValue) {
        this.instantStackName = instantStackName;
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
        this.runSynchronously = runSynchronously;
    }

    @Override
    public String toString() {
        // E.g. name S, parameter p = v, synchronous prints "Instant stack S for p = v,
        // runSynchronously: true".
        return "Instant stack " + instantStackName + " for " + parameterName + " = " + parameterValue
            + ", runSynchronously: " + runSynchronously;
    }

    public String getInstantStackName() {
        return instantStackName;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public boolean isRunSynchronously() {
        return runSynchronously;
    }
}
