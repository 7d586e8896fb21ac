package de.dorrevia.mtext.tonic.module;

/**
 * Sets the visible, selected, enabled and read-only flags of an action identified by its enum
 * code, one flag per call.
 */
public interface ActionStateManager {

    void setActionVisibleState(Enum actionCode, boolean visible);

    void setActionSelectedState(Enum actionCode, boolean selected);

    void setActionEnabledState(Enum actionCode, boolean enabled);

    void setActionReadOnlyState(Enum actionCode, boolean readOnly);
}
