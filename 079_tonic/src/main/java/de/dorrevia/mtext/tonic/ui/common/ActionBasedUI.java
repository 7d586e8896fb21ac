/*
 * Caches Actions by enum code and parameter and creates them on demand. getAction with a handler
 * returns a cached action with an equal parameter. Otherwise it builds a plain or complex action,
 * fills unset title, description, icons and shortcut text from I18N, registers it with the
 * UIActionManager and caches it. A code maps to a single Action until a second action with that
 * code arrives, and then to a List.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class ActionBasedUI
{
	/**
	 * Each value is either one Action or a List of Actions that share a code.
	 */
	private final Map<Enum, Object> mActions = new HashMap<>();
	private final UIActionManager mActionManager;
	
	public ActionBasedUI(UIActionManager actionManager)
	{
		mActionManager = actionManager;
	}
	
	protected UIActionManager getActionManager()
	{
		return mActionManager;
	}
	
	public Action getAction(Enum code, Object parameter)
	{
		Object result = mActions.get(code);
		return getAction(code, result, parameter);
	}
	
	public boolean hasAction(Enum code, Object parameter) 
	{
		Object result = mActions.get(code);
		// Reads the cache directly, so a subclass override of the protected getAction hook does
		// not affect this check.
		return checkActionParameter(result, parameter) != null;		
	}
	
	public void withAction(Enum code, Object parameter, Consumer<Action> consumer)
	{
		Action action = getAction(code, parameter);
		if (action != null)
		{
			consumer.accept(action);
		}
	}

	/**
	 * Hook that lets subclasses change how a cached entry is matched against a parameter.
	 */
	protected Action getAction(Enum code, Object result, Object parameter)
	{
		return checkActionParameter(result, parameter);
	}
	
	private Action checkActionParameter(Object result, Object parameter)
	{
		if (result == null)
			return null;
		if (result instanceof Action)
		{
			Action single = (Action) result;
			if (single.equalParameter(parameter))
				return single;
			else
				return null;
		}
		else if (result instanceof List)
		{
			// The first action in insertion order whose parameter matches wins.
			for (Action action : (List<Action>) result)
			{
				if (action.equalParameter(parameter))
					return action;
			}
		}
		return null;
	}
	
	private void setAction(Action action)
	{
		// Example: adding A then B, both with code X, maps X to A and then to [A, B]. No
		// duplicates are removed, so an equal parameter added twice is stored twice and lookups
		// return the earlier entry.
		Object current = mActions.get(action.getCode());
		if (current == null)
			mActions.put(action.getCode(), action);
		else
		{
			List<Action> list = null;
			if (current instanceof Action)
			{
				list = new ArrayList<>();
				mActions.put(action.getCode(), list);
				list.add((Action) current);
			}
			else 
				list = (List<Action>) current;
			list.add(action);
		}
	}
	
	protected void localizeActionProperty(Action action, UIElement.Property property, Object parameter, I18N i18n)
	{
		// A value that is already set is never overwritten by localization.
		if (action.getProperty(property) != null) return;
		
		String value = i18n.getActionProperty(action.getCode(), parameter, property);
		if (value == null)
		{
			// No localized string found: Do a second try with parameter NULL:
			if (parameter != null) 
				localizeActionProperty(action, property, null, i18n);
		}
		else
			action.setProperty(property, value);
	}
	
	public Action getAction(ActionHandler handler, Enum code, Object parameter, I18N i18n)
	{
		return getAction(handler, code, parameter, i18n, null);
	}
	
	public Action getAction(ActionHandler handler, Enum code, Object parameter, I18N i18n, AbstractAction.Role role)
	{
		Action result = getAction(code, parameter);
		if (result == null)
			result = initAction(handler, code, parameter, i18n, role);
		return result;
	}
	
	protected Action initAction(ActionHandler handler, Enum code, Object parameter, I18N i18n, AbstractAction.Role role)
	{
		// The roles GRID, MENU and TABLE_HEADER_MENU create a ComplexAction; any other role, or no
		// role, creates a plain Action.
		Action result = role != null && isComplexAction(role) ? new ComplexAction(handler, code, role) : new Action(handler, code);
		if (parameter != null)
			result.setProperty(Action.PARAMETER, parameter);
		if (role != null)
			result.setProperty(AbstractAction.ROLE, role);
		initAction(result, parameter, i18n);
		return result;
	}
	
	protected void initAction(Action action, Object parameter, I18N i18n)
	{
		localizeActionProperty(action, Action.TITLE, parameter, i18n);
		localizeActionProperty(action, Action.DESCRIPTION, parameter, i18n);
		localizeActionProperty(action, Action.DISABLED_SMALL_ICON, parameter, i18n);
		localizeActionProperty(action, Action.SMALL_ICON, parameter, i18n);
		localizeActionProperty(action, Action.SHORTCUT_DESCRIPTION, parameter, i18n);
		
		// Registration and caching follow localization, so the manager and the cache receive the
		// localized action.
		mActionManager.registerAction(action);
		setAction(action);
	}

	public void registerAction(Action action, I18N i18n)
	{
		Object parameter = action.getProperty(Action.PARAMETER); 
		initAction(action, parameter, i18n);
	}
	
	private boolean isComplexAction(AbstractAction.Role role)
	{
		return role == AbstractAction.Role.GRID || role == AbstractAction.Role.MENU || role == AbstractAction.Role.TABLE_HEADER_MENU;
	}
}
