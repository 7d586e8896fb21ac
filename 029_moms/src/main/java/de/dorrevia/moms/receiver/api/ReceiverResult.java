/*
 * Records the outcome of one send: the input id, plus any instant-stack failures, each stored as
 * its error text under the target name. Failures are added one at a time through
 * addInstantStackException.
 */
package de.dorrevia.moms.receiver.api;

import de.dorrevia.moms.server.receiver.instantstack.InstantStackResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReceiverResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private long inputId;

    /**
     * Stays null until the first failure is added, so the getter returns null rather than an empty
     * map when none occurred.
     */
    private Map<String, InstantStackResult> instantStackTargetResults;

    public ReceiverResult(long inputId) {
        this.inputId = inputId;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("InputId: ").append(inputId);
        str.append(", instantStackTargetResults: ").append(instantStackTargetResults);
        return str.toString();
    }

    public long getInputId() {
        return inputId;
    }

    public Map<String, InstantStackResult> getInstantStackTargetResults() {
        return instantStackTargetResults;
    }

    /**
     * Creates the map on first use; HashMap.put means a second failure for the same target name
     * replaces the first.
     */
    private void create(String targetName, String exception) {
        if (instantStackTargetResults == null) {
            instantStackTargetResults = new HashMap<>();
        }
        instantStackTargetResults.put(targetName, new InstantStackResult(exception));
    }

    public void addInstantStackException(String targetName, String exception) {
        this.create(targetName, exception);
    }

}
