package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;

/**
 * Supplies key based user properties for a requesting user object.
 */
public interface IUserPropertiesProvider {
    /**
     * Request a key based property.
     * 
     * @return The requested property.
     */
    KeyBasedProperty requestKeyBasedProperty(MUserObject requestor, UserProperty<KeyBasedProperty> prop);
}
