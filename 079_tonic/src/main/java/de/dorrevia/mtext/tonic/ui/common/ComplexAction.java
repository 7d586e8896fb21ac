/*
 * An action that carries a list of sub-actions, stored under the SUBACTIONS property alongside the
 * action's other settings. The short constructor sets only the handler, code and role. The long
 * one passes every setting up to Action and then stores the sub-action list. Localizing covers the
 * action itself first and then each sub-action.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.Shortcut;

import java.util.List;

public class ComplexAction<C extends Enum> extends Action<C> {
	public ComplexAction(ActionHandler<C> actionHandler, C actionCode, AbstractAction.Role role) {
		super(actionHandler, actionCode);
		setProperty(ROLE, role);
	}

	public ComplexAction(Boolean optional, String name, Enum actionCode,
			AbstractAction.Role role, Boolean enabled, Boolean visible, List actions,
			Object parameter, Shortcut shortcut, Boolean global,
			String script, Localizable title, Localizable description,
			Integer toolbarPriority, String icon, String disabledIcon,
			String selectedIcon) {
		super(optional, name, actionCode, role, enabled, visible, parameter,
				shortcut, global, script, title, description, toolbarPriority,
				icon, disabledIcon, selectedIcon);
		setActions(actions);
	}

	public List<Action> getActions() {
		return getProperty(SUBACTIONS);
	}

	public void setActions(List<Action> actions) {
		setProperty(SUBACTIONS, actions);
	}

	public static final UIElement.Property<List<Action>> SUBACTIONS = new UIElement.Property<List<Action>>(
			"SUBACTIONS");

	@Override
	public boolean localize(Language language) {
		// Every sub-action is localized even after one has reported a change. The result is true
		// if the action or any sub-action returned true, and a null list is skipped.
		boolean localized = super.localize(language);
		List<Action> actions = getActions();
		if (actions != null) {
			for (Action action : actions) {
				if (action.localize(language))
					localized = true;
			}
		}

		return localized;
	}
}
