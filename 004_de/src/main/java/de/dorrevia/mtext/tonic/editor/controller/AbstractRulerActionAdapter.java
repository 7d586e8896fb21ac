package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

/**
 * Adapter that performs all necessary actions and variable checks when an action has to be performed.
 * This class should not contain any rendering-specific code.
 */
public abstract class AbstractRulerActionAdapter {
    /** Action */
    private final Action mAction;

    /** If set, the opposite direction of a change has to be applied */
    private boolean mOppositeDirection = false;

    /**
     * Creates a new adapter
     *
     * @param action action (must not be null)
     */
    protected AbstractRulerActionAdapter(Action action) {
        mAction = action;
    }

    /**
     * Return the action
     *
     * @return action
     */
    public Action getAction() {
        return mAction;
    }

    /**
     * Checks if action is enabled
     *
     * @return <code>true</code> if action is enabled
     */
    protected boolean isEnabled() {
        if (mAction != null && mAction.isEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * Sets a flag about the direction the marker in the ruler or overlay control leads to a change in the current value. If set to true, the
     * delta value passed to the {@link #applyChange(int)} method is inverted before it is applied
     *
     * @param flag flag
     */
    public void setOppositeDirection(boolean flag) {
        mOppositeDirection = flag;
    }

    /**
     * Returns if a delta change has to be reverted to adapt to current position marker
     *
     * @return the flag about the required behaviour
     */
    protected boolean isOppositeDirection() {
        return mOppositeDirection;

    }

    /**
     * Applies a value change to the action's parameter if a valid value is found; otherwise the marker is reset.
     *
     * @param delta delta change in mpt units
     */
    protected void applyChange(int delta) {
        // A zero delta changes nothing. No action is performed and the marker is not reset.
        if (delta == 0) {
            return;
        }
        // The inversion applies before the delta is added, so the sign of the effective change
        // flips.
        if (mOppositeDirection) {
            delta = -delta;
        }
        UnitValue currentValue = getCurrentValue();
        UnitValue newValue;
        // With no current value, the delta alone becomes the new value, expressed in CM.
        if (currentValue == null) {
            newValue = UnitValue.valueOf(delta, UnitValue.Unit.MPT).to(UnitValue.Unit.CM);
        } else {
            // The sum is formed in mpt and converted back to the current unit. For example, a CM
            // value plus 500 mpt stays a CM value.
            newValue = UnitValue.valueOf(currentValue.getMpt() + delta, UnitValue.Unit.MPT);
            if (currentValue.getUnit() != UnitValue.Unit.MPT) {
                newValue = newValue.to(currentValue.getUnit());
            }
        }
        // An invalid result is never passed to the action. The marker is moved back instead.
        if (isValid(newValue)) {
            performAction(newValue);
        } else {
            reset();
        }
    }

    /**
     * Returns current value of the property represented by this adapter by querying it from the {@link Action} that contains the value on
     * invocation (see {@link Action#getParameter()}). This method can be overwritten if other sources are used.
     *
     * @return current value
     */
    protected UnitValue getCurrentValue() {
        // The action parameter must be a UnitValue or null, or the cast throws.
        return (UnitValue) mAction.getParameter();
    }

    /**
     * Performs action with given parameter and afterwards checks if action was really performed and -if not- reset the adapter
     *
     * @param parameter parameter used to perform the action
     */
    protected void performAction(Object parameter) {
        mAction.setProperty(Action.PARAMETER, parameter);
        mAction.perform();
        // Success is judged by equals against the parameter read back after perform. A refused or
        // adjusted value resets the marker.
        if (!parameter.equals(mAction.getParameter())) {
            // Action was not performed, reset marker position
            reset();
        }
    }

    /**
     * Checks if value is used as valid parameter
     *
     * @param value given value
     * @return <code>true</code> if given value is not null and, except for the first indent, not negative
     */
    protected boolean isValid(UnitValue value) {
        // Only the first indent may become negative. A null value is never valid.
        if (mAction.getCode() == ActionCode.CHANGE_PAR_FIRST_INDENT) {
            if (value != null) {
                return true;
            }
        } else {
            if (value != null && value.getMpt() >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the (visual) position of the marker this adapter handles
     */
    protected abstract void reset();
}
