package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

/**
 * properties which are associated with roles.
 *
 */
public class RoleProperties  extends UserProperties
{
	public static final List<UserProperty<?>> AllUserProperties = initAllUserProperties();
	
	/**
	 * ordered list of all the properties a role object can provide.
	 * 
	 * @return
	 */
	private static List<UserProperty<?>> initAllUserProperties()
	{
		// The order added here is the order getAllProperties returns.
		List<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
		
		list.add(UserProperty.NAME);
		list.add(UserProperty.DESCRIPTION);
		list.add(UserProperty.VALID_FROM);
		list.add(UserProperty.VALID_TO);
		list.add(UserProperty.VALID_ALWAYS);
		list.add(UserProperty.ATTRIBUTES);
		list.add(UserProperty.USERS);
		
		
		return list;
	}

	/**
	 * Get a list of all the properties this role can have.
	 * 
	 * @return
	 */
	@Override
	public List<UserProperty<?>> getAllProperties()
	{		
		return AllUserProperties;
	}
	
	/** 
	 * get the list of properties relevant for the GUI.
	 * 
	 * @return
	 */
	@Override
	public List<UserProperty<?>> getVisibleProperties()
	{
		// A fresh list is built on every call, so callers may change it without touching
		// AllUserProperties. ATTRIBUTES and USERS are left out for the GUI.
		List<UserProperty<?>> result = new ArrayList<UserProperty<?>>();
		
		result.addAll(AllUserProperties);
		result.remove(UserProperty.ATTRIBUTES);
		result.remove(UserProperty.USERS);
		
		return result;
	}
	
	/** 
	 * check if the property is calculated from other properties.
	 * Properties which are computed can be displayed but not changed.
	 */
	@Override
	public boolean isComputed(UserProperty<?> prop)
	{
		// Only NAME is reported as computed.
		switch(prop.getId())
		{
		case NAME: return true;
		default: return false;		
		}
	}
}
