/*
 * Describes the property set of departments: NAME and DESCRIPTION, built once and returned as both
 * the full and the visible list.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class DepartmentProperties extends UserProperties
{
	public static final List<UserProperty<?>> AllUserProperties = initAllUserProperties();
	
	private static List<UserProperty<?>> initAllUserProperties()
	{
		List<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
		
		list.add(UserProperty.NAME);
		list.add(UserProperty.DESCRIPTION);
		
		return list;
	}


	@Override
	public List<UserProperty<?>> getAllProperties() 
	{		
		return AllUserProperties;
	}
	
	@Override
	public List<UserProperty<?>> getVisibleProperties() 
	{
		return AllUserProperties;
	}
	
	@Override
	public boolean isComputed(UserProperty<?> prop) 
	{
		// Only NAME counts as computed, so DESCRIPTION falls to the default case and returns
		// false.
		switch(prop.getId())
		{
		case NAME: return true;
		default: return false;		
		}
	}

}
