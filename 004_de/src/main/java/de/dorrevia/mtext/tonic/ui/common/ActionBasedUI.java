/*
 * Creates, localizes and caches the actions of one UI, keyed by action code and told apart by
 * parameter. getAction with a handler returns a cached action whose parameter matches, or builds
 * one through initAction. initAction fills missing texts and icons from I18N, registers the action
 * with the shared UIActionManager and stores it in the local map. The map holds one Action per
 * code until a second one with that code arrives, after which it holds a List of them.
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
     * Values are either a single Action or a List<Action>, so every read must handle both shapes.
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

        if (checkActionParameter(result, parameter) != null)
        {
            return true;
        }

        return false;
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
     * The code argument is unused here; it lets subclasses change how a cached entry is resolved.
     */
    protected Action getAction(Enum code, Object result, Object parameter)
    {
        return checkActionParameter(result, parameter);
    }

    private Action checkActionParameter(Object result, Object parameter)
    {
        if (result == null)
        {
            return null;
        }

        // A match needs equalParameter to accept the requested parameter; a code with a
        // non-matching parameter yields null.
        if (result instanceof Action) {
            Action a = (Action) result;

            if (a.equalParameter(parameter))
            {
                return a;
            }

            return null;
        }
        else if (result instanceof List) {
            // Returns the first entry in insertion order whose parameter matches.
            for (Action a : (List<Action>) result)
            {
                if (a.equalParameter(parameter))
                {
                    return a;
                }
            }

            return null;
        }

        return null;
    }

    private void setAction(Action a)
    {
        Object current = mActions.get(a.getCode());

        // First action for a code is stored bare; the second turns the entry into a list holding
        // both, oldest first. An action whose parameter equals an earlier one is still appended,
        // but lookups keep returning the earlier one.
        if (current == null)
        {
            mActions.put(a.getCode(), a);
        }
        else
        {
            List<Action> list = null;

            if (current instanceof Action)
            {
                list = new ArrayList<>();
                mActions.put(a.getCode(), list);

                list.add((Action) current);
            }
            else
            {
                list = (List<Action>) current;
            }

            list.add(a);
        }
    }

    protected void localizeActionProperty(Action action, UIElement.Property property, Object parameter, I18N i18n)
    {
        // Values already set on the action are kept, so explicit settings win over localized text.
        if (action.getProperty(property) != null)
        {
            return;
        }

        String value = i18n.getActionProperty(action.getCode(), parameter, property);

        if (value == null)
        {
            // Falls back once to the parameter-less text: TITLE for code X with parameter "p"
            // missing retries with null, and a null parameter does not recurse again.
            if (parameter != null)
            {
                localizeActionProperty(action, property, null, i18n);
            }
        }
        else
        {
            action.setProperty(property, value);
        }
    }

    public Action getAction(ActionHandler handler, Enum code, Object parameter, I18N i18n)
    {
        return getAction(handler, code, parameter, i18n, null);
    }

    public Action getAction(ActionHandler handler, Enum code, Object parameter, I18N i18n, AbstractAction.Role role)
    {
        Action result = getAction(code, parameter);

        if (result == null)
        {
            result = initAction(handler, code, parameter, i18n, role);
        }

        return result;
    }

    protected Action initAction(ActionHandler handler, Enum code, Object parameter, I18N i18n, AbstractAction.Role role)
    {
        // Only the GRID, MENU and TABLE_HEADER_MENU roles produce a ComplexAction; all others, and
        // a null role, give a plain Action.
        Action result = (role != null && isComplexAction(role)) ? new ComplexAction(handler, code, role) : new Action(handler, code);

        if (parameter != null)
        {
            result.setProperty(Action.PARAMETER, parameter);
        }

        if (role != null)
        {
            result.setProperty(AbstractAction.ROLE, role);
        }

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

        // Registers with the shared manager before caching locally, so both always see the same
        // instance.
        mActionManager.registerAction(action);
        setAction(action);
    }

    public void registerAction(Action action, I18N i18n)
    {
        // Uses the action's own PARAMETER property both for localization lookup and as its cache
        // key.
        Object parameter = action.getProperty(Action.PARAMETER);

        initAction(action, parameter, i18n);
    }

    private boolean isComplexAction(AbstractAction.Role role)
    {
        if (role == AbstractAction.Role.GRID || role == AbstractAction.Role.MENU || role == AbstractAction.Role.TABLE_HEADER_MENU)
        {
            return true;
        }

        return false;
    }
}
