/*
 * Represents an action that groups further actions. The sub-action list is stored under the
 * SUBACTIONS property key rather than in a field, and localization is passed down from this action
 * to each of its sub-actions.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.Shortcut;

import java.util.List;

public class ComplexAction<C extends Enum> extends Action<C>
{
	public ComplexAction(ActionHandler<C> handler, C code, AbstractAction.Role role)
	{
		super(handler, code);
		// The role is kept as a property, so it can only be set after the superclass constructor
		// has run.
		setProperty(Action.ROLE, role);
	}

	
	public ComplexAction(Boolean optional,
                      String name,
                      Enum code,
                      AbstractAction.Role role,
                      Boolean enabled,
                      Boolean visible,
                      List actions,
                      Object parameter,
                      Shortcut shortcut,
                      Boolean global,
                      String script,
                      Localizable title,
                      Localizable description,
                      Integer toolbarPriority,
                      String icon,
                      String disabledIcon,
                      String selectedIcon)
	{
		super(optional, name, code, role, enabled, visible, parameter, shortcut, global, script, title, description, toolbarPriority, icon, disabledIcon, selectedIcon);
		// The raw list is stored as List<Action> without a check, so an element that is not an
		// Action fails only later, when the result of getActions is iterated.
		setActions(actions);
	}

	public List<Action> getActions()
	{
		return getProperty(SUBACTIONS);
	}
	
	public void setActions(List<Action> actions)
	{
		setProperty(SUBACTIONS, actions);
	}
	
	
    public static final UIElement.Property<List<Action>> SUBACTIONS = new UIElement.Property<>("SUBACTIONS");

    
    @Override
	public boolean localize(Language language)
	{
		boolean result = super.localize(language);
		
		List<Action> actions = getActions();
		// Every sub-action is localized even once result is already true, because the call sits
		// inside the if condition. The result is true if the superclass or any sub-action reported
		// true.
		if (actions != null)
			for(Action action : actions)
				if (action.localize(language))
					result = true;
		
		return result;
	}
	
}
