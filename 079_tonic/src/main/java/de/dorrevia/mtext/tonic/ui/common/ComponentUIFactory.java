/*
 * Builds the ComponentUI descriptions for the document tree panel and the template tree panel.
 * Each panel first gets its title from the I18N source in createComponent. It then gets a fixed
 * sequence of actions from the inherited getAction helper, all bound to the handler passed in and
 * localized through the same I18N object. Actions meant as buttons get the BUTTON role; the others
 * are added without an explicit role.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;

public class ComponentUIFactory extends ActionBasedUI {
	private final I18N mI18n;

	public ComponentUIFactory(UIActionManager actionManager, I18N i18n) {
		super(actionManager);
		mI18n = i18n;
	}

	public ComponentUI createDocumentPanel(ActionHandler<ActionCode> handler) {
		// The document panel receives six actions in the order added below, four of them as
		// buttons.
		ComponentUI documentPanel = createComponent(ComponentUI.UIComponentKey.DOCUMENT_TREE, null);
		documentPanel.add(getAction(handler, ActionCode.DIALOG_BTN_OPEN_DOCUMENT, null, mI18n,
				AbstractAction.Role.BUTTON));
		documentPanel.add(getAction(handler, ActionCode.DIALOG_BTN_DELETE_DOCUMENT, null, mI18n,
				AbstractAction.Role.BUTTON));
		documentPanel.add(getAction(handler, ActionCode.EDITOR_INITIALIZED, null, mI18n));
		documentPanel.add(getAction(handler, ActionCode.DOCUMENT_FILTER, null, mI18n));
		documentPanel.add(getAction(handler, ActionCode.DIALOG_BTN_TREE_NODE_SEARCH, null, mI18n,
				AbstractAction.Role.BUTTON));
		documentPanel.add(getAction(handler, ActionCode.DIALOG_BTN_TREE_NODE_CLEAR_ALL, null, mI18n,
				AbstractAction.Role.BUTTON));
		return documentPanel;
	}

	public ComponentUI createTemplatePanel(ActionHandler<ActionCode> handler) {
		ComponentUI templatePanel = createComponent(ComponentUI.UIComponentKey.TEMPLATE_TREE, null);
		templatePanel.add(getAction(handler, ActionCode.DIALOG_BTN_CREATE_DOCUMENT_FROM_DATABINDING,
				null, mI18n, AbstractAction.Role.BUTTON));
		templatePanel.add(getAction(handler, ActionCode.EDITOR_INITIALIZED, null, mI18n));
		templatePanel.add(getAction(handler, ActionCode.DOCUMENT_FILTER, null, mI18n));
		templatePanel.add(getAction(handler, ActionCode.TOGGLE_FAVOURITE, null, mI18n));
		return templatePanel;
	}

	private ComponentUI createComponent(ComponentUI.UIComponentKey code, Object parameter) {
		ComponentUI result = new ComponentUI(code);
		// Only TITLE is set here, looked up by component code with a null second argument; the
		// callers add the actions afterwards.
		result.setProperty(ComponentUI.TITLE,
				mI18n.getComponentProperty(code, null, ComponentUI.TITLE));

		return result;
	}
}
