/*
 * Abstract status container tied to one target, whose id is fixed at construction and never
 * reassigned.
 */
package de.dorrevia.moms.client.ocl.converter;

public abstract class BasicTargetStatusContainer extends StatusContainer implements ParameterContainer {
    private final String targetId;

    protected BasicTargetStatusContainer(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}
