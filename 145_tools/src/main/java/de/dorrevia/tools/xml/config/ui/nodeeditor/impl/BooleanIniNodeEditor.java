/*
 * Extends the boolean check-box editor with a context-menu action. The action replaces the value
 * with the result of IniVariableUtils.convertValueToIni for the node declaration's name and an
 * empty value.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.dom.IniVariableUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * Boolean editor for config.ini Generates value as ini param.
 * 
 *
 */
public class BooleanIniNodeEditor extends BooleanNodeEditor
{
    public void menuAboutToShow(IMenuManager menuManager)
    {
        // Puts its own action first, then a separator, then the base menu entries.
        menuManager.add(new ChangeToIniParamAction());
        menuManager.add(new Separator());
        super.menuAboutToShow(menuManager);
    }

    private class ChangeToIniParamAction extends Action
    {
        public String getText()
        {
            return XMLEditorMessages._UI_MENU_CHANGE_TO_INI_PARAM;
        }

        public void run()
        {
            String name = getSettings().getNodeDeclaration().getName();
            // Uses the declaration name together with an empty value, then passes the result to
            // changeValue.
            String newValue = IniVariableUtils.convertValueToIni(name, "");
            changeValue(newValue);
        }
    }

}
