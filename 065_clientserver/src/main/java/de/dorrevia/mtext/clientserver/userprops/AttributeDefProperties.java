/*
 * Describes the property set of attribute definitions: one ordered list of eight properties, built
 * once at class load, serves as both the full and the visible set, and only NAME counts as
 * computed.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class AttributeDefProperties extends UserProperties
{
	public static final String ROOT_ATTRIBUTE_FOLDER_NAME = "Attribute";
	
	/**
	 * Both getters return this same mutable static list, so a change made through either one
	 * affects every instance.
	 */
	public static final List<UserProperty<?>> AllUserProperties = initAllUserProperties();
	
	private static List<UserProperty<?>> initAllUserProperties()
	{
		List<UserProperty<?>> list = new ArrayList<UserProperty<?>>();

		list.add(UserProperty.NAME);
		list.add(UserProperty.DESCRIPTION);	
		list.add(UserProperty.VALID_FROM);
		list.add(UserProperty.VALID_TO);
		list.add(UserProperty.VALID_ALWAYS);
		list.add(UserProperty.ATTRIBUTETYPE);
		list.add(UserProperty.COMPRESSED);
		list.add(UserProperty.ENCRYPTED);
	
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
		// Any id other than NAME, such as ENCRYPTED, reaches the default case and is reported as
		// not computed.
		switch(prop.getId())
		{
		case NAME: return true;
		default: return false;		
		}
	}
}
