package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.ui.common.ActionManager;

/**
 * This class is a states manager for managing action states (such as visibility, enabling) by their action codes. It
 * delegates the state changes to the {@link de.dorrevia.mtext.tonic.ui.common.ActionManager action manager}
 *
 */
public class SimpleActionStateManager implements ActionStateManager {

    /**
     * Every state change is forwarded to this manager; this class keeps no state of its own.
     */
    protected final ActionManager mActionManager;

    public SimpleActionStateManager(ActionManager actionManager) {
        mActionManager = actionManager;
    }

    @Override
    public void setActionSelectedState(Enum code, boolean value) {
        // Selection is the only setter here with a middle argument, and it always passes null for
        // it.
        mActionManager.setActionSelected(code, null, value);
    }

    @Override
    public void setActionEnabledState(Enum code, boolean value) {
        mActionManager.setActionEnabled(code, value);
    }

    @Override
    public void setActionVisibleState(Enum code, boolean value) {
        mActionManager.setActionVisible(code, value);
    }

    @Override
    public void setActionReadOnlyState(Enum code, boolean value) {
        mActionManager.setActionReadOnly(code, value);
    }
}
