/*
 * Turns a ruler drag amount in mpt into a new UnitValue for an Action's parameter and performs the
 * action. When the result is invalid, or the action does not adopt it, the subclass's reset is
 * called instead. The sign flips when opposite direction is set, and the result keeps the unit of
 * the current value.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

public abstract class AbstractRulerActionAdapter {
    private final Action mAction;
    private boolean mOppositeDirection = false;

    protected AbstractRulerActionAdapter(Action action) {
        mAction = action;
    }

    public Action getAction() {
        return mAction;
    }

    protected boolean isEnabled() {
        return mAction != null && mAction.isEnabled();
    }

    public void setOppositeDirection(boolean oppositeDirection) {
        mOppositeDirection = oppositeDirection;
    }

    protected boolean isOppositeDirection() {
        return mOppositeDirection;
    }

    protected void applyChange(int change) {
        // A zero change performs nothing and does not reset.
        if (change == 0)
            return;

        if (mOppositeDirection)
            change = -change;

        UnitValue currentValue = getCurrentValue();
        UnitValue unitValue;
        if (currentValue == null) {
            // With no current value the change alone becomes the value, converted to centimetres.
            unitValue = UnitValue.valueOf(change, UnitValue.Unit.MPT).to(UnitValue.Unit.CM);
        } else {
            // Example: current 1000 mpt, change -300 with opposite direction becomes +300, giving
            // 1300 mpt, then converted back to the current unit if it is not mpt.
            unitValue = UnitValue.valueOf(currentValue.getMpt() + change, UnitValue.Unit.MPT);
            if (currentValue.getUnit() != UnitValue.Unit.MPT)
                unitValue = unitValue.to(currentValue.getUnit());
        }

        // Example: current 200 mpt with change -500 gives -300 mpt, which fails isValid for most
        // actions and triggers reset.
        if (isValid(unitValue))
            performAction(unitValue);
        else
            reset();
    }

    protected UnitValue getCurrentValue() {
        return (UnitValue) mAction.getParameter();
    }

    protected void performAction(Object value) {
        mAction.setProperty(Action.PARAMETER, value);
        mAction.perform();
        // Compared with equals after perform; if the action's parameter is not the value just set,
        // the ruler is reset.
        if (!value.equals(mAction.getParameter()))
            reset();       // did not change Action parameter
    }

    /**
     * Only CHANGE_PAR_FIRST_INDENT accepts negative values; every other action needs a non-null
     * value of at least 0 mpt.
     */
    protected boolean isValid(UnitValue unitValue) {
        // the first line indent may also be negative
        if (mAction.getCode() == ActionCode.CHANGE_PAR_FIRST_INDENT)
            return unitValue != null;
        else
            return unitValue != null && unitValue.getMpt() >= 0;

    }

    /**
     * Called whenever a change is rejected or not adopted by the action.
     */
    protected abstract void reset();
}
