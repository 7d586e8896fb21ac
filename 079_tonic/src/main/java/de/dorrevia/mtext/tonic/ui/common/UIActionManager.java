/*
 * Tracks per-code state for actions identified by enum constants, so state can be set before or
 * after concrete Action objects exist. A code must first be added with addAction or addActions;
 * the permanent-disable and permanent-hide setters are the exception, since they create it. Other
 * setters on an unknown code do nothing, and queries on it return false. Each ActionState records
 * the last value set and pushes it to every registered action. registerAction replays the recorded
 * values onto a newly attached action. Permanently disabled or hidden flags block later enabled or
 * visible writes on the actions.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Utility class to simplify managing state of actions.
 *
 */
public class UIActionManager<C extends Enum> implements ActionManager<C> {
    /**
     * One state per code; the state owns the recorded values and the registered actions for that
     * code.
     */
    private final Map<C, ActionState> mStates = new HashMap<>();

    @Override
    public void addAction(C code) {
        // An existing state is kept, so adding a code twice does not drop recorded values or
        // attached actions.
        if (!mStates.containsKey(code)) {
            mStates.put(code, new ActionState());
        }
    }

    @Override
    public void addActions(C[] actions) {
        // A null array is ignored.
        if (actions != null) {
            for (C action : actions) {
                addAction(action);
            }
        }
    }

    @Override
    public boolean isActionEnabled(C code, Object parameter) {
        ActionState state = mStates.get(code);
        // An unknown code reads as disabled. A known code with nothing set reads as enabled,
        // because isEnabled treats an unset flag as true.
        return state == null ? false : state.isEnabled(parameter);
    }

    @Override
    public void setActionEnabled(C code, boolean value) {
        ActionState state = mStates.get(code);
        // A code that was never added is silently ignored here, as in the other setters below.
        if (state != null) state.setEnabled(value);
    }

    @Override
    public void setActionSelected(C code, Object parameter, boolean value) {
        ActionState state = mStates.get(code);
        if (state != null) state.setSelected(parameter, value);
    }

    @Override
    public void setActionParameter(C code, Object parameter) {
        ActionState state = mStates.get(code);
        if (state != null) state.setParameter(parameter);
    }

    @Override
    public void setActionValues(C code, Object parameter, List<Object> values) {
        ActionState state = mStates.get(code);
        if (state != null) state.setValues(parameter, values);
    }

    @Override
    public void setActionVisible(C code, boolean value) {
        ActionState state = mStates.get(code);
        if (state != null) state.setVisible(value);
    }

    @Override
    public void setActionReadOnly(C code, boolean value) {
        ActionState state = mStates.get(code);
        if (state != null) state.setReadOnly(value);
    }

    @Override
    public void setActionDisabledPermanently(C code, boolean value) {
        ActionState state = mStates.get(code);
        // Unlike the other setters, this creates the state, so a permanent disable can be recorded
        // before the code is added. A later addAction keeps it.
        if (state == null) {
            state = new ActionState();
            mStates.put(code, state);
        }
        state.setDisabledPermanently(value);
    }

    public void registerAction(Action action) {
        // Only codes already known get the action. An action with an unknown code is not tracked,
        // so later setters never reach it.
        ActionState state = mStates.get(action.getCode());
        if (state != null) state.addAction(action);
    }

    @Override
    public boolean isActionDisabledPermanently(C code) {
        ActionState state = mStates.get(code);
        return state == null ? false : state.isActionDisabledPermanently();
    }

    @Override
    public void setActionHiddenPermanently(C code, boolean value) {
        // Creates the state when absent, like setActionDisabledPermanently.
        ActionState state = mStates.computeIfAbsent(code, c -> new ActionState());
        state.setHiddenPermanently(value);
    }

    /**
     * Boolean fields stay null until first set, so addAction replays only values that were
     * actually set.
     */
    private static class ActionState {
        private Boolean mEnabled;
        private Boolean mDisabledPermanently;
        private Boolean mVisible;
        private Boolean mHiddenPermanently;
        private Boolean mSelected;
        private Boolean mReadOnly;
        /**
         * Null, a single Action, or an ArrayList of Actions once a second one is added.
         */
        private Object mActions;
        private List<Object> mValues;
        private Object mParameter;
        /**
         * Selection per action parameter; created on the first parameterized setSelected call.
         */
        private Map<Object, Boolean> mParameterSelected;

        void setEnabled(boolean value) {
            // A null parameter pushes to every registered action, but the helper skips those
            // marked permanently disabled.
            setActionProperty(null, AbstractAction.ENABLED, value);
            mEnabled = value;
        }

        public boolean isActionDisabledPermanently() {
            // With registered actions the answer comes from their PERMANENTLY_DISABLED property.
            // For a list it is true if any one action has it. The recorded flag is used only when
            // no action is registered.
            if (mActions instanceof UIElement) {
                return ((UIElement)mActions).getProperty(AbstractAction.PERMANENTLY_DISABLED) == Boolean.TRUE;
            } else if (mActions instanceof List) {
                List<Action> actions = (ArrayList<Action>)mActions;
                for (UIElement a : actions) {
                    if (a.getProperty(AbstractAction.PERMANENTLY_DISABLED) == Boolean.TRUE) return true;
                }
                return false;
            } else {
                return Boolean.TRUE.equals(mDisabledPermanently);
            }
        }

        void setDisabledPermanently(boolean value) {
            // Order matters: ENABLED is set to false before the permanent flag exists, because the
            // helper skips ENABLED writes on permanently disabled actions. Re-enabling happens
            // only after the flag is cleared. Since this step sets mEnabled to false, clearing the
            // permanent flag afterwards does not re-enable.
            if (value) setEnabled(false);
            setActionProperty(null, AbstractAction.PERMANENTLY_DISABLED, value);
            mDisabledPermanently = value;
            if (!value && !Boolean.FALSE.equals(mEnabled)) setEnabled(true);
        }

        void setHiddenPermanently(boolean value) {
            // Same ordering as setDisabledPermanently, for VISIBLE and PERMANENTLY_HIDDEN.
            if (value) setVisible(false);
            setActionProperty(null, UIElement.PERMANENTLY_HIDDEN, value);
            mHiddenPermanently = value;
            if (!value && !Boolean.FALSE.equals(mVisible)) setVisible(true);
        }

        void setSelected(Object parameter, boolean value) {
            // With a parameter, only actions whose PARAMETER equals it are changed.
            setActionProperty(parameter, AbstractAction.SELECTED, value);
            if (parameter == null) {
                mSelected = value;
            } else {
                if (mParameterSelected == null) {
                    mParameterSelected = new HashMap<>();
                    // From the first parameterized selection on, the shared selection is dropped
                    // and is no longer replayed onto new actions.
                    mSelected = null;
                }
                mParameterSelected.put(parameter, value);
            }
        }

        void setParameter(Object parameter) {
            setActionProperty(null, Action.PARAMETER, parameter);
            mParameter = parameter;
        }

        void setValues(Object parameter, List<Object> values) {
            // The parameter filters which current actions are updated, but mValues is recorded
            // regardless and replayed onto every later action.
            setActionProperty(parameter, Action.VALUES, values);
            mValues = values;
        }

        void setVisible(boolean value) {
            setActionProperty(null, UIElement.VISIBLE, value);
            mVisible = value;
        }

        void setReadOnly(boolean value) {
            setActionProperty(null, AbstractAction.READ_ONLY, value);
            mReadOnly = value;
        }

        <T> void setActionProperty(Object parameter, UIElement.Property<T> prop, T value) {
            // With no action registered nothing is pushed; the caller still records the value in
            // its field.
            if (mActions != null) {
                if (mActions instanceof UIElement) {
                    UIElement a = (UIElement) mActions;
                    setActionProperty(a, parameter, prop, value);
                } else {
                    List<Action> actions = (ArrayList<Action>) mActions;
                    for (UIElement action : actions) setActionProperty(action, parameter, prop, value);
                }
            }
        }

        private <T> void setActionProperty(UIElement a, Object parameter, UIElement.Property<T> prop, T value) {
            // A null parameter matches every action; otherwise only actions whose PARAMETER equals
            // it.
            if (parameter == null || parameter.equals(a.getProperty(Action.PARAMETER))) {
                // ENABLED writes are dropped for permanently disabled actions and VISIBLE writes
                // for permanently hidden ones. All other properties are always written.
                if (prop == Action.ENABLED) {
                    Boolean disabled = a.getProperty(Action.PERMANENTLY_DISABLED);
                    if (disabled != null && (boolean)disabled) {
                        return;
                    }
                } else if (prop == UIElement.VISIBLE) {
                    if (a.isHiddenPermanently()) return;
                }
                a.setProperty(prop, value);
            }
        }

        void addAction(Action action) {
            // The first action is stored directly. A second one turns the slot into an ArrayList
            // holding both.
            if (mActions == null) {
                mActions = action;
            } else {
                List<Action> actions;
                if (mActions instanceof Action) {
                    actions = new ArrayList<>();
                    actions.add((Action) mActions);
                    mActions = actions;
                } else {
                    actions = (ArrayList<Action>) mActions;
                }
                actions.add(action);
            }
            // The replayed enabled value is combined with the permanent flag. For example,
            // mEnabled true with mDisabledPermanently true sets ENABLED false.
            if (mEnabled != null) action.setProperty(AbstractAction.ENABLED, mEnabled && !Boolean.TRUE.equals(mDisabledPermanently));
            if (mDisabledPermanently != null) action.setProperty(AbstractAction.PERMANENTLY_DISABLED, mDisabledPermanently);
            if (mValues != null) action.setProperty(Action.VALUES, mValues);
            if (mParameter != null) action.setProperty(Action.PARAMETER, mParameter);
            if (mVisible != null) action.setProperty(UIElement.VISIBLE, mVisible && !Boolean.TRUE.equals(mHiddenPermanently));
            if (mHiddenPermanently != null) action.setProperty(UIElement.PERMANENTLY_HIDDEN, mHiddenPermanently);
            if (mSelected != null) action.setProperty(AbstractAction.SELECTED, mSelected);
            if (mReadOnly != null) action.setProperty(AbstractAction.READ_ONLY, mReadOnly);
            // Runs last, so per-parameter selection overrides mSelected. An action whose parameter
            // has no entry gets SELECTED set to null.
            if (mParameterSelected != null) action.setProperty(AbstractAction.SELECTED, mParameterSelected.get(action.getProperty(Action.PARAMETER)));
        }

        boolean isEnabled(Object parameter) {
            // An unset recorded flag counts as enabled.
            boolean result = !Boolean.FALSE.equals(mEnabled);
            if (mActions == null) return result && !Boolean.TRUE.equals(mDisabledPermanently);
            Boolean actionEnabled = null;
            Boolean actionDisabledPermanently = null;
            // For a list, an action whose PARAMETER equals the queried one supplies the flags. The
            // first such action with either flag set ends the search. Until flags are found, an
            // action whose parameter differs is used as a fallback when either parameter is null.
            // For example, querying "A" over actions with parameters "B" (ENABLED false) and null
            // (ENABLED true) skips "B", takes the null one, and returns true.
            if (!(mActions instanceof UIElement)) {
                List<Action> actions = (ArrayList<Action>)mActions;
                for (UIElement a : actions) {
                    Object actionParameter = a.getProperty(Action.PARAMETER);
                    if (Objects.equals(parameter, actionParameter)) {
                        actionEnabled = a.getProperty(AbstractAction.ENABLED);
                        actionDisabledPermanently = a.getProperty(AbstractAction.PERMANENTLY_DISABLED);
                        if (actionEnabled != null || actionDisabledPermanently != null) break;
                    } else {
                        // The fallback applies only while nothing has been found, so the first
                        // fallback sticks. A later exact match still overwrites it.
                        if (actionEnabled == null && actionDisabledPermanently == null && (parameter == null || actionParameter == null)) {
                            actionEnabled = a.getProperty(AbstractAction.ENABLED);
                            actionDisabledPermanently = a.getProperty(AbstractAction.PERMANENTLY_DISABLED);
                        }
                    }
                }
            } else {
                UIElement a = (UIElement)mActions;
                actionEnabled = a.getProperty(AbstractAction.ENABLED);
                actionDisabledPermanently = a.getProperty(AbstractAction.PERMANENTLY_DISABLED);
            }
            // When the chosen action sets neither flag, the recorded state decides. Otherwise the
            // action's flags alone decide and the recorded fields are ignored.
            if (actionEnabled == null && actionDisabledPermanently == null) {
                return result && !Boolean.TRUE.equals(mDisabledPermanently);
            } else {
                return !Boolean.FALSE.equals(actionEnabled) && !Boolean.TRUE.equals(actionDisabledPermanently);
            }
        }
    }

    /**
     * Returns VALUES only when exactly one action is registered. It gives null for an unknown
     * code, for no registered action, or for several actions, and never falls back to the recorded
     * values.
     */
    public List<Object> getProperyValues(C code) {
        List<Object> property = null;
        ActionState state = mStates.get(code);
        if (state == null) return property;
        Object actions = state.mActions;
        if (actions != null && actions instanceof UIElement) {
            UIElement a = (UIElement) actions;
            property = a.getProperty(Action.VALUES);
        }
        return property;
    }
}
