package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

/**
 * Allows reading and updating the state of actions.
 */
public interface ActionManager<C extends Enum> {
    /**
     * Actions are addressed only by their enum code; addActions takes the same codes as an array.
     */
    void addAction(C actionCode);
    void addActions(C[] actionCodes);
    void setActionEnabled(C actionCode, boolean enabled);
    /**
     * parameterOverride refers to an override of the kind set through setActionParameter or
     * setActionValues, not to the action's default parameter.
     */
    boolean isActionEnabled(C actionCode, Object parameterOverride);
    void setActionSelected(C actionCode, Object parameterOverride, boolean selected);

    /**
     * Allows setting the actions values that should be displayed instead of the <code>Action.TITLE</code>. UI
     * implementations can then choose to display the action as combo box instead of a single button.
     * @param actionCode code of the action to update
     * @param currentValue currently selected value, must be part of the values list
     * @param values list of values
     */
    void setActionValues(C actionCode, Object currentValue, List<Object> values);

    /**
     * Can be used to override the default parameter of an action. Note that calling this method causes that
     * parameter overrides from <code>setActionValues</code> are removed.
     * @param actionCode code of the action to update
     * @param parameter parameter override
     */
    void setActionParameter(C actionCode, Object parameter);
    /**
     * This is the plain visibility toggle; setActionHiddenPermanently is the call meant to
     * overrule visibility set by a user interface modification.
     */
    void setActionVisible(C actionCode, boolean visible);

    /**
     * Allows to prevent modification of the action.
     * @param actionCode action code
     * @param readOnly identifies if action is read only.
     */
    void setActionReadOnly(C actionCode, boolean readOnly);

    /**
     * Optional feature:
     * Allows to perminantly disable an action so that incoming modifications or
     * conditional enabling via <code>UIElement.enabledIf</code> attribute do not have any affect.
     * @param actionCode action code
     * @param disabled indicates whether or not the action should be enabled permantently.
     */
    void setActionDisabledPermanently(C actionCode, boolean disabled);

    /**
     * Allows to check if an action has been disabled permantently, e.g. by incoming model modifications.
     * @param actionCode action code
     * @return indicates whether or not the action should be enabled permantently.
     */
    boolean isActionDisabledPermanently(C actionCode);

    /**
     * Can be used to prevent setting the action permanently visible, e.g. in order to overrule the hidden state from
     * the user interface modification.
     * @param actionCode action code
     * @param hidden hidden state value
     */
    void setActionHiddenPermanently(C actionCode, boolean hidden);
}
