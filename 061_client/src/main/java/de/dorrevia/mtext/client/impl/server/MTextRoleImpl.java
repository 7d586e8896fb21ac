/*
 * Represents one role and fetches its assigned users and its attributes from the server by role
 * key, each on first request. Results are kept in fields, so later calls reuse them without
 * another fetch. The attribute list is filled first and the name-to-attribute map is built from
 * it, so every lookup by name loads the list before the map.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Attribute;
import de.dorrevia.mtext.api.AttributeNotFoundException;
import de.dorrevia.mtext.api.MTextUser;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.api.UserNotFoundException;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskResultGetUserProps;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Role interface implementation.
 */
class MTextRoleImpl implements Role
{
    private final MTextImpl mText;
    private final String mName;
    private final String mFullName;
    /** The role key. */
    private final int mKey;
    
    /**
     * Null until getUserInformation first runs; afterwards it holds the resolved users.
     */
    private List<MTextUser> mUsers;
    
    private List<Attribute> mAttributes;
    
    /**
     * Built from mAttributes on the first lookup by name and keyed by each attribute's full name.
     */
    private HashMap<String, Attribute> mAttributeMap;
    
    MTextRoleImpl(MTextImpl mtext, int key, String name, String fullName)
    {
        mText = mtext;
        mKey = key;
        mName = name;
        mFullName = fullName;
    }
    
    @Override
    public String getName()
    {
        return mName;
    }
    
    @Override
    public String getFullName()
    {
        return mFullName;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ReadOnlyListIterator<MTextUser> getUserInformation()
    {
        if (mUsers == null) {
            TaskResultGetUserProps list = mText.getRoleProps(mKey, UserProperty.USERS);
            // Only the first entry of the result is read, as this role's own property set.
            UserProperties prop = (UserProperties) list.get(0);
            // Map to persons using their properties: The assigned persons are returned as key based login names.
            mUsers = new ArrayList<>();
            KeyBasedProperty users = (KeyBasedProperty) prop.getProperty(UserProperty.USERS, null);
            // A missing USERS property leaves an empty list, which is still cached.
            if (users != null) {
                // The assigned users come as a map whose values are login names. Each name is
                // resolved through the client, and one the client cannot find is left out.
                for (String loginId : (Collection<String>) users.getElements().values()) {
                    try {
                        mUsers.add(mText.getUserByLoginId(loginId));
                    }
                    catch (UserNotFoundException e) {
                        // Ignore the assigned person if not found.
                    }
                }
            }
        }
        return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(mUsers.listIterator());
    }

    @SuppressWarnings("unchecked")
	@Override
	public ReadOnlyListIterator<Attribute> getAttributes()
	{
        loadAttributes();
        return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(mAttributes.listIterator());
	}

    @SuppressWarnings("unchecked")
	private void loadAttributes()
	{
        if (mAttributes == null) {
            TaskResultGetUserProps list = mText.getRoleProps(mKey, UserProperty.ATTRIBUTES_WITH_NAMES);
            UserProperties prop = (UserProperties) list.get(0);
            mAttributes = new ArrayList<>();
            KeyBasedProperty attrs = (KeyBasedProperty) prop.getProperty(UserProperty.ATTRIBUTES_WITH_NAMES, null);
            // Keys are attribute full names and values carry the attribute value; a missing
            // property leaves the list empty.
            if (attrs != null) {
                for (String fullName : (Collection<String>) attrs.getElements().keySet()) {
                    ResultAttributeInformation attr = (ResultAttributeInformation) attrs.getElements().get(fullName);
                    mAttributes.add(new AttributeImpl(fullName, attr.getValue()));
                }
            }
        }
	}

	private void loadAttributeMap()
	{
		// The map is built from the list, so the list has to be loaded first.
		loadAttributes();
		if (mAttributeMap == null) {
			mAttributeMap = new HashMap<>();
			for (Attribute attr : mAttributes) {
				// If two attributes share a full name, the later one replaces the earlier one in
				// the map.
				mAttributeMap.put(attr.getFullName(), attr);
			}
		}
	}

	public Attribute getAttributeByName(String qualifiedName) throws AttributeNotFoundException
	{
		loadAttributeMap();
		// Checked with containsKey, so an absent name throws instead of returning null.
		if (!mAttributeMap.containsKey(qualifiedName)) {
			throw new AttributeNotFoundException(qualifiedName);
		}
		return mAttributeMap.get(qualifiedName);
	}

	public boolean hasAttribute(String qualifiedName)
	{
		loadAttributeMap();
		return mAttributeMap.containsKey(qualifiedName);
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "Role: " + getFullName();
    }
}
