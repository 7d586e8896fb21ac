/*
 * Declares a single callback that takes a user, a list of typed user properties, and a useCache
 * flag.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextUser;

import java.util.List;

public interface IUsersPropertiesProvider 
{
	public void requestUserProperties(MTextUser user, List<UserProperty<?>> newObjectList, boolean useCache);
}
