/*
 * Shows a user's system-wide configuration attributes through the attributes property source,
 * always passing it fixed true and false flags. Every dictionary gets the same localized system
 * configuration label instead of its own name.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.muser.Messages;

/**
 * Manages the system wide configuration properties of a user in the Property View.
 * 
 */
public class SystemConfigPropertySource extends AttributesPropertySource
{

    public SystemConfigPropertySource(MUserObject owner, UserProperties userProperties, UserProperty<KeyBasedProperty> attributes)
    {
        // The two flags are fixed, so callers pick only the owner, the properties and the
        // attribute property.
        super(owner, userProperties, attributes, true, false);
    }

    @Override
    protected String getDisplayName(MUserDictionary dict)
    {
        return Messages.getString("SystemConfigPropertySource.System_configuration");
    }
}
