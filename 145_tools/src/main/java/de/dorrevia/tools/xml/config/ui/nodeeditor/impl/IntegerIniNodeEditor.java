/*
 * String editor whose context menu gets an extra first entry, then a separator and the inherited
 * entries. The entry replaces the value with an ini parameter reference named after the node
 * declaration.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.dom.IniVariableUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

public class IntegerIniNodeEditor extends StringNodeEditor
{
	@Override
	public void menuAboutToShow(IMenuManager menuManager)
	{
		menuManager.add(new ChangeToIniParamAction());
		menuManager.add(new Separator());
		super.menuAboutToShow(menuManager);
	}

	private class ChangeToIniParamAction extends Action
	{
		public String getText() {
			return XMLEditorMessages._UI_MENU_CHANGE_TO_INI_PARAM;
		}

		public void run() {
			String name = getSettings().getNodeDeclaration().getName();
			// The node declaration's name becomes the ini variable name, converted with an empty
			// second argument as in IniVariableNodeEditor.toStoreValue.
			String newValue = IniVariableUtils.convertValueToIni(name, "");
			IntegerIniNodeEditor.this.changeValue(newValue);
		}
	}
}
