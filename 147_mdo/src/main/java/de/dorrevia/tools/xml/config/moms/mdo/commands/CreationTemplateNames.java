package de.dorrevia.tools.xml.config.moms.mdo.commands;

import de.dorrevia.tools.xml.config.moms.mdo.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

/**
 * <p>This class provides a list of all defined template names for creation of xml document.</p>
 *
 */
public class CreationTemplateNames implements IParameterValues
{
    @SuppressWarnings("rawtypes")
    public Map getParameterValues()
    {
        Map<String, String> map = new HashMap<String, String>(10);

        // The localized label is the map key and the fixed template id is the value, so labels
        // must stay unique.
        map.put(Messages.getString("CreationTemplateNames.NEW_APPLICATION"), "new_application"); //$NON-NLS-1$

        return map;
    }
}
