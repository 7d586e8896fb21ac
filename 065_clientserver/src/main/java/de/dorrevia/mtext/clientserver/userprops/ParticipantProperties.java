package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class ParticipantProperties extends UserProperties
{
	public static final List<UserProperty<?>> AllUserProperties = initAllUserProperties();
	/**
	 * This must stay after AllUserProperties. Static fields initialize in textual order, and
	 * initVisibleUserProperties copies AllUserProperties.
	 */
	public static final List<UserProperty<?>> VisibleUserProperties = initVisibleUserProperties();
	
	/**
	 * ordered list of all the properties a AbstractUser object can provide.
	 * 
	 * @return
	 */
	private static List<UserProperty<?>> initAllUserProperties()
	{
		// The order added here is the order getAllProperties returns.
		List<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
		
		list.add(UserProperty.GUID);
		list.add(UserProperty.SHORTNAME);
		list.add(UserProperty.FIRSTNAME);
		list.add(UserProperty.NAME);

		list.add(UserProperty.LOCATION);
		list.add(UserProperty.ROOM);
		list.add(UserProperty.PHONE);

		list.add(UserProperty.COMPANY);
		list.add(UserProperty.DEPARTMENT);	
		list.add(UserProperty.LOGINID);
		
		list.add(UserProperty.FAX);
		list.add(UserProperty.POSITION);
		list.add(UserProperty.POSITIONNO);
		list.add(UserProperty.LANGUAGE);
		list.add(UserProperty.REPORTSTO);		
		list.add(UserProperty.PROXY_USERS);
	
		list.add(UserProperty.TITLE);
		list.add(UserProperty.VALID_FROM);
		list.add(UserProperty.VALID_TO);
		list.add(UserProperty.VALID_ALWAYS);
		list.add(UserProperty.ABSENT_FROM);
		list.add(UserProperty.ABSENT_TO);
		list.add(UserProperty.ABSENT_REASON);
		list.add(UserProperty.EMAIL);
		list.add(UserProperty.PASSWORD);
				
		list.add(UserProperty.ATTRIBUTES);
		list.add(UserProperty.ROLES);
		list.add(UserProperty.MTXDEFAULTFOLDER);
		
		return list;
	}
	
	/**
	 * ordered list of the properties relevant for the GUI.
	 * 
	 * @return
	 */
	private static List<UserProperty<?>> initVisibleUserProperties()
	{
		// Copying first keeps the removals from changing AllUserProperties. COMPANY, DEPARTMENT,
		// ATTRIBUTES, ROLES and MTXDEFAULTFOLDER are hidden from the GUI list.
		List<UserProperty<?>> result =  new ArrayList<UserProperty<?>>();
		
		result.addAll(AllUserProperties);
		result.remove(UserProperty.COMPANY);
		result.remove(UserProperty.DEPARTMENT);
		result.remove(UserProperty.ATTRIBUTES);
		result.remove(UserProperty.ROLES);
		result.remove(UserProperty.MTXDEFAULTFOLDER);
		
		return result;
	}

	/**
	 * Get a list of all the properties this user can have.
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
		return VisibleUserProperties;
	}
	
	/**
	 * check if the property is calculated from other properties.
	 * Properties which are computed can be displayed but not changed.
     */
	@Override
	public boolean isComputed(UserProperty<?> prop)
	{
		// GUID and SHORTNAME are computed. Unlike the other property classes, NAME is editable
		// here.
		switch(prop.getId())
		{
		case GUID:
		case SHORTNAME: return true;
		default: return false;		
		}
	}
}
