/*
 * Keeps one ActionState per action code, recording the last requested enabled, visible, selected,
 * read-only, parameter and values settings. Each setter pushes the new value to every Action
 * instance already registered for that code and stores it, and registering a new instance replays
 * the stored values onto it. Permanent disabling and hiding are kept per instance and block later
 * enable or visible updates on that instance. Queries prefer the properties of registered
 * instances and fall back to the stored values when none apply.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Component to manage the state of actions.
 * 
 * <P>
 * {@link Action}s may exist in several different places of the user-interface
 * especially in toolbars, context-menus and some more complex components like property-sheets.
 * Therefore it is tough to keep their states (like enabled, visible) consistent.
 * 
 * <P>
 * This component can be used to track the state of all actions in one place and propagate state
 * changes to all instances. For this purpose the following steps have to be performed for an action or group of actions :
 * <OL>
 * 	<LI>Call {@link #addAction(Enum)} to register a specific action-code</LI>
 * 	<LI>Call any <CODE>setActionXXX</CODE> method to set/modify the state of the action.</LI>
 * 	<LI>Call {@link #registerAction(Action)} to register an action instance whenever a new one is created.</LI>
 * </OL>
 * 
 * @param <C>	the type of the action-code
 */
public class UIActionManager<C extends Enum> implements ActionManager<C> {

	/**
	 * Codes never added are ignored by most setters and by registerAction; only the two permanent
	 * setters create an entry on demand.
	 */
	private final Map<C, ActionState> mStates;
	
	public UIActionManager() {
		mStates = new HashMap<C, ActionState>();
	}
	
	public void addAction(C actionCode) {
		// Adding an existing code keeps its current state instead of resetting it.
		if (mStates.containsKey(actionCode) == false) {
			mStates.put(actionCode, new ActionState());
		}
	}
	
	public void addActions(C[] actionCodes) {
		if (actionCodes == null) return;
		for (C actionCode : actionCodes) {
			addAction(actionCode);
		}
	}
	
	public boolean isActionEnabled(C actionCode, Object parameter) {
		ActionState state = mStates.get(actionCode);
		// An unknown code counts as disabled.
		return state == null ? false : state.isEnabled(parameter);
	}
	
	public void setActionEnabled(C actionCode, boolean enable) {
		ActionState state = mStates.get(actionCode);
		if (state != null) {
			state.setEnabled(enable);
		}
	}
	
	public void setActionSelected(C actionCode, Object parameter, boolean selected) {
		ActionState state = mStates.get(actionCode);
		if (state != null) {
			state.setSelected(parameter, selected);
		}
	}
	
	public void setActionParameter(C actionCode, Object parameter) {
		ActionState state = mStates.get(actionCode);
		if (state != null) {
			state.setParameter(parameter);
		}
	}

	public void setActionValues(C actionCode, Object parameter, List<Object> values) {
		ActionState state = mStates.get(actionCode);
		if (state != null) {
			state.setValues(parameter, values);
		}
	}

	public void setActionVisible(C actionCode, boolean visible) {
		ActionState state = mStates.get(actionCode);
		if (state != null) {
			state.setVisible(visible);
		}
	}

	@Override
	public void setActionReadOnly(C actionCode, boolean readOnly) {
		ActionState state = mStates.get(actionCode);
		if (state != null) {
			state.setReadOnly(readOnly);
		}
	}

	public void setActionDisabledPermanently(C actionCode, boolean disable) {
		ActionState state = mStates.get(actionCode);
		// Unlike the other setters this creates the state, so a permanent disable can be set
		// before addAction and is kept when addAction runs later.
		if (state == null) {
			state = new ActionState();
			mStates.put(actionCode, state);
		}
		state.setDisabledPermanently(disable);
	}
	
	public void registerAction(Action action) {
		ActionState state = mStates.get(action.getCode());
		// An instance whose code has no state is not tracked and will never receive later updates,
		// so addAction must come before registration.
		if (state != null) {
			state.addAction(action);
		}
	}
	
	@Override
	public boolean isActionDisabledPermanently(C actionCode) {
		ActionState state = mStates.get(actionCode);
		return state == null ? false : state.isActionDisabledPermanently();
	}
	
	@Override
	public void setActionHiddenPermanently(C actionCode, boolean hide) {
		// Creates state on demand, for the same reason as the permanent-disable setter.
		ActionState state = mStates.computeIfAbsent(actionCode, code -> new ActionState());
		state.setHiddenPermanently(hide);
	}
	
	// ----------------------------------------------------------------------------
	// ActionState
	// ----------------------------------------------------------------------------
	private static class ActionState {
		
		/**
		 * The Boolean fields stay null until first set, so addAction replays only values that were
		 * actually set.
		 */
		private Boolean								mEnabled;
		private Boolean								mDisabledPermanently;
		private Boolean								mVisible;
		private Boolean								mHiddenPermanently;
		private Boolean								mSelected;
		private Boolean								mReadOnly;
		/**
		 * Null until the first registration, then the single Action, then an ArrayList from the
		 * second registration on.
		 */
		private Object								mActions;		// may be a single Action or a List of Actions
		private List<Object>						mValues;
		private Object								mParameter;
		/**
		 * Selection per action parameter; once present, the shared mSelected is cleared and
		 * selection is replayed per parameter only.
		 */
		private Map<Object, Boolean>				mParameterSelected;
		
		void setEnabled(boolean enable) {
			// Instances that are permanently disabled are skipped by the private
			// setActionProperty, so they stay disabled.
			setActionProperty(null, AbstractAction.ENABLED, enable);
			mEnabled = enable;
		}
		
		public boolean isActionDisabledPermanently() {
			// With instances registered, the answer comes from their PERMANENTLY_DISABLED property
			// (true if any instance holds Boolean.TRUE); the stored flag is used only when none
			// are registered.
			if (mActions instanceof UIElement) {
				if (((UIElement) mActions).getProperty(AbstractAction.PERMANENTLY_DISABLED) == Boolean.TRUE) {
					return true;
				}
				else {
					return false;
				}
			}
			else if (mActions instanceof List) {
				List<Action> actions = (List) mActions;
				for (UIElement action : actions) {
					if (action.getProperty(AbstractAction.PERMANENTLY_DISABLED) == Boolean.TRUE) {
						return true;
					}
				}
				return false;
			}
			return Boolean.TRUE.equals(mDisabledPermanently);
		}
		
		void setDisabledPermanently(boolean disable) {
			// Enabled is set to false before the permanent flag, because once an instance is
			// permanently disabled its ENABLED updates are skipped. Since this also stores
			// mEnabled as false, a later call with false does not re-enable: disable(true) then
			// disable(false) leaves the action disabled until setEnabled(true).
			if (disable) setEnabled(false);
			setActionProperty(null, AbstractAction.PERMANENTLY_DISABLED, disable);
			mDisabledPermanently = disable;
			if (disable == false && Boolean.FALSE.equals(mEnabled) == false) {
				setEnabled(true);
			}
		}
		
		void setHiddenPermanently(boolean hide) {
			// Same order as the permanent-disable logic: hide before flagging, and a later call
			// with false restores visibility only if mVisible is not false, which hiding itself
			// sets.
			if (hide) setVisible(false);
			setActionProperty(null, UIElement.PERMANENTLY_HIDDEN, hide);
			mHiddenPermanently = hide;
			if (hide == false && Boolean.FALSE.equals(mVisible) == false) {
				setVisible(true);
			}
		}
		
		void setSelected(Object parameter, boolean selected) {
			// A null parameter selects or deselects every instance; otherwise only instances whose
			// PARAMETER equals it change, e.g. parameter p touches just the instance registered
			// with p.
			setActionProperty(parameter, AbstractAction.SELECTED, selected);
			if (parameter == null) {
				mSelected = selected;
			}
			else {
				if (mParameterSelected == null) {
					mParameterSelected = new HashMap<Object, Boolean>();
					mSelected = null;
				}
				mParameterSelected.put(parameter, selected);
			}
		}

		void setParameter(Object parameter) {
			setActionProperty(null, Action.PARAMETER, parameter);
			mParameter = parameter;
		}

		void setValues(Object parameter, List<Object> values) {
			// The values are stored regardless of parameter, so every instance registered later
			// receives them, not only those matching the parameter.
			setActionProperty(parameter, Action.VALUES, values);
			mValues = values;
		}

		void setVisible(boolean visible) {
			setActionProperty(null, UIElement.VISIBLE, visible);
			mVisible = visible;
		}

		void setReadOnly(boolean readOnly) {
			setActionProperty(null, AbstractAction.READ_ONLY, readOnly);
			mReadOnly = readOnly;
		}
		
		<T> void setActionProperty(Object parameter, UIElement.Property<T> prop, T value) {
			// With no instances registered, the caller's field assignment is the only effect.
			if (mActions == null) return;
			if (mActions instanceof UIElement) {
				UIElement action = (UIElement) mActions;
				setActionProperty(action, parameter, prop, value);
			}
			else {
				// Any non-UIElement holder is the list created by addAction.
				List<Action> actions = (List<Action>) mActions;
				for (UIElement action : actions) {
					setActionProperty(action, parameter, prop, value);
				}
			}
		}

		private <T> void setActionProperty(UIElement action, Object parameter, UIElement.Property<T> prop, T value) {
			// Instances whose PARAMETER differs from a non-null parameter are left untouched.
			if (parameter != null) {
				Object actionParameter = action.getProperty(Action.PARAMETER);
				if (parameter.equals(actionParameter) == false) return;
			}
			// Enable requests stop at permanently disabled instances, and visible requests at
			// permanently hidden ones.
			if (prop == Action.ENABLED) {
				Boolean disabledPermanently = action.getProperty(Action.PERMANENTLY_DISABLED);
				if (disabledPermanently != null && disabledPermanently) {
					return;
				}
			}
			else if (prop == UIElement.VISIBLE) {
				// a permanently hidden action can't be made visible
				if (action.isHiddenPermanently()) {
					return;
				}
			}
			action.setProperty(prop, value);
		}

		void addAction(Action action) {
			if (mActions == null) {
				mActions = action;
			}
			else {
				List<Action> actions;
				// The second registration promotes the single instance into a list holding both.
				if (mActions instanceof Action) {
					actions = new ArrayList<Action>();
					actions.add((Action) mActions);
					mActions = actions;
				}
				else {
					actions = (List<Action>) mActions;
				}
				actions.add(action);
			}
			if (mEnabled != null) {
				// Enabled is replayed as false while permanently disabled, whatever mEnabled says.
				action.setProperty(AbstractAction.ENABLED, mEnabled && Boolean.TRUE.equals(mDisabledPermanently) == false);
			}
			if (mDisabledPermanently != null) {
				action.setProperty(AbstractAction.PERMANENTLY_DISABLED, mDisabledPermanently);
			}
			if (mValues != null) {
				action.setProperty(Action.VALUES, mValues);
			}
			if (mParameter != null) {
				action.setProperty(Action.PARAMETER, mParameter);
			}
			if (mVisible != null) {
				// Visible is replayed as false while permanently hidden.
				action.setProperty(UIElement.VISIBLE, mVisible && Boolean.TRUE.equals(mHiddenPermanently) == false);
			}
			if (mHiddenPermanently != null) {
				action.setProperty(UIElement.PERMANENTLY_HIDDEN, mHiddenPermanently);
			}
			if (mSelected != null) {
				action.setProperty(AbstractAction.SELECTED, mSelected);
			}
			if (mReadOnly != null) {
				action.setProperty(AbstractAction.READ_ONLY, mReadOnly);
			}
			if (mParameterSelected != null) {
				// Looks up selection by the instance's own parameter, possibly just set from
				// mParameter above; an unknown parameter sets SELECTED to null.
				action.setProperty(AbstractAction.SELECTED, mParameterSelected.get(action.getProperty(Action.PARAMETER)));
			}
			
		}
		
		boolean isEnabled(Object parameter) {
			// A state never explicitly disabled counts as enabled.
			boolean result = Boolean.FALSE.equals(mEnabled) == false;
			if (mActions == null) {
				return result && Boolean.TRUE.equals(mDisabledPermanently) == false;
			}
			Boolean actionEnabled = null;
			Boolean actionDisabledPermanently = null; 
			if (mActions instanceof UIElement) {
				UIElement action = (UIElement) mActions;
				actionEnabled =  action.getProperty(AbstractAction.ENABLED);
				actionDisabledPermanently = action.getProperty(AbstractAction.PERMANENTLY_DISABLED);
			}
			else {
				List<Action> actions = (List<Action>) mActions;
				// An instance whose parameter equals the query wins and ends the loop if it has
				// either flag set. Until then, the first instance where either parameter is null
				// supplies the flags: querying null over instances with parameters A and B reads
				// A's flags, and querying B reads B's.
				for (UIElement action : actions) {
					Object actionParameter = action.getProperty(Action.PARAMETER);
					if (Objects.equals(parameter, actionParameter)) {
						actionEnabled =  action.getProperty(AbstractAction.ENABLED);
						actionDisabledPermanently = action.getProperty(AbstractAction.PERMANENTLY_DISABLED);
						if (actionEnabled != null || actionDisabledPermanently != null) break;
					}
					else {
						if (actionEnabled == null && actionDisabledPermanently == null) {
							if (parameter == null || actionParameter == null) {
								actionEnabled =  action.getProperty(AbstractAction.ENABLED);
								actionDisabledPermanently = action.getProperty(AbstractAction.PERMANENTLY_DISABLED);
							}
						}
					}
				}
			}
			// If no matching instance carries either flag, the stored state decides.
			if (actionEnabled == null && actionDisabledPermanently == null) {
				return result && Boolean.TRUE.equals(mDisabledPermanently) == false;
			}
			return Boolean.FALSE.equals(actionEnabled) == false && Boolean.TRUE.equals(actionDisabledPermanently) == false;
		}
		
	}

	/**
	 * determine the possible values for the given action code.
	 * 
	 * @param code code of the action for which the possible values 
	 *             are queried
	 * @return list of possible values of a single registered action,
	 *         otherwise null
	 */
	public List<Object> getProperyValues(C code) {
		
		// Values are read only from a single registered instance; a list of instances or none at
		// all gives null.
		List<Object> property = null;

		// check the current inner state of the action
		ActionState state = mStates.get(code);
		if (state == null) {
			return null;
		}
		Object actions = state.mActions;
		if(actions != null) {
			// only a single action instance is handled
			if(actions instanceof UIElement) {
				UIElement action = (UIElement) actions;
				property = action.getProperty(Action.VALUES);
			}
		}
		
		return property;
	}
}
