package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

import java.util.Iterator;
import java.util.List;

/**
 * UI element which defines a single component within the application - tree, table, etc. The component code ({@link Enum})
 * determines the general type without considering specific options or localization.
 */
public class ComponentUI extends UIElementContainer<Action>
{
	public enum UIComponentKey
    {
        TEMPLATE_TREE, DOCUMENT_TREE, EDITOR_CONTAINER, MENU, COMMON;
    }

	public enum ComponentParameter
    {
    	DETAIL_PANEL, DETAIL_NAME, DETAIL_DESCRIPTION, DETAIL_DATASOURCES, DETAIL_METADATA; 
    }
    
    private final UIComponentKey mCode;

    public ComponentUI(UIComponentKey code)
    {
        mCode = code;
    }

    public UIComponentKey getCode()
    {
        return mCode;
    }

    @Override
    public List<Action> getChildren()
    {
    	return _getChildren();
    }
    
    /**
     * Matches by identity, which suits enum codes. Returns the first matching child, or null if
     * none matches.
     */
    public Action getAction(ActionCode code)
    {
        for (Iterator<Action> iterator = iterator(); iterator.hasNext();)
        {
            Action action = iterator.next();
            if (action.getCode() == code)
                return action;
        }
        return null;
    }
    
}
