/*
 * Describes the property set of dictionaries as NAME and DESCRIPTION, returned as both the full
 * and the visible list, with NAME alone treated as computed.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class DicitionaryProperties extends UserProperties
{
	/**
	 * Built once when the class loads, and both getters hand out this same list instance.
	 */
	public static final List<UserProperty<?>> AllUserProperties = initAllUserProperties();
	public static final String  ROOT_DICTIONARY_NAME= "Templates";
	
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
		switch(prop.getId())
		{
		case NAME: return true;
		default: return false;		
		}
	}
}
