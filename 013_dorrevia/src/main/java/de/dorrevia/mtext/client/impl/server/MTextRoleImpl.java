/*
 * Role as seen by the client: name, full name and the numeric key used in server requests. Its
 * users and attributes are requested through getRoleProps on first access, then kept for the
 * object's lifetime. The name-to-attribute map is built from the loaded attribute list. Access to
 * the lazy fields is not synchronized.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the role class for the client.
 *
 *
 */
class MTextRoleImpl implements Role
{
    private final MTextImpl mText;

    private final String mName;

    private final String mFullName;

    private final int mKey;

    /**
     * Null until getUserInformation first runs, then filled once and reused.
     */
    private List<MTextUser> mUsers;

    /**
     * Null until loadAttributes runs; getAttributes and the map both read this list.
     */
    private List<Attribute> mAttributes;

    /**
     * Built once from mAttributes, keyed by each attribute's full name.
     */
    private HashMap<String, Attribute> mAttributeMap;


    MTextRoleImpl(MTextImpl mtext, int key, String name, String fullName)
    {
        mText = mtext;
        mKey = key;
        mName = name;
        mFullName = fullName;
    }

    //////////////////////////////////////////////////////////////
    // Methods of Role                                         //
    //////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFullName()
    {
        return mFullName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadOnlyListIterator<MTextUser> getUserInformation()
    {
        if (mUsers == null)
        {
            // Reads the first entry of the result, so the request is expected to return at least
            // one entry.
            TaskResultGetUserProps list = mText.getRoleProps(mKey, UserProperty.USERS);
            UserProperties prop = list.get(0);
            mUsers = new ArrayList<>();
            KeyBasedProperty users = prop.getProperty(UserProperty.USERS, null);
            if (users != null)
            {
                // The values of the USERS property are login ids; each is turned into a user view
                // through the client.
                Iterator it = users.getElements().values().iterator();
                while (it.hasNext())
                {
                    String loginId = (String) it.next();
                    try
                    {
                        // Login ids the client cannot resolve are dropped, so the list may hold
                        // fewer users than the property lists.
                        mUsers.add(mText.getUserByLoginId(loginId));
                    }
                    catch (UserNotFoundException e)
                    {
                        // unknown users are skipped
                    }
                }
            }
        }
        return new ReadOnlyListIteratorImpl<>(mUsers.listIterator());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadOnlyListIterator<Attribute> getAttributes()
    {
        loadAttributes();
        return new ReadOnlyListIteratorImpl<>(mAttributes.listIterator());
    }

    /**
     * Loads the attributes for the role.
     */
    private void loadAttributes()
    {
        if (mAttributes == null)
        {
            TaskResultGetUserProps list = mText.getRoleProps(mKey, UserProperty.ATTRIBUTES_WITH_NAMES);
            UserProperties prop = list.get(0);
            mAttributes = new ArrayList<>();
            KeyBasedProperty attrs = prop.getProperty(UserProperty.ATTRIBUTES_WITH_NAMES, null);
            if (attrs != null)
            {
                // Keys are attribute full names and each value is a ResultAttributeInformation
                // whose value becomes the attribute's value.
                Iterator it = attrs.getElements().keySet().iterator();
                while (it.hasNext())
                {
                    String fullName = (String) it.next();
                    ResultAttributeInformation attr = (ResultAttributeInformation) attrs.getElements().get(fullName);
                    mAttributes.add(new AttributeImpl(fullName, attr.getValue()));
                }
            }
        }
    }

    /**
     * Loads the attribute map for the role.
     */
    private void loadAttributeMap()
    {
        // Attributes must be loaded before the map can be built from them.
        loadAttributes();
        if (mAttributeMap == null)
        {
            mAttributeMap = new HashMap<>();
            for (Attribute attr : mAttributes)
            {
                // If two attributes shared a full name, the later one would replace the earlier
                // one in the map.
                mAttributeMap.put(attr.getFullName(), attr);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Attribute getAttributeByName(String qualifiedName)
        throws AttributeNotFoundException
    {
        loadAttributeMap();
        // A missing name throws AttributeNotFoundException instead of returning null; hasAttribute
        // gives the same test without the exception.
        if (!mAttributeMap.containsKey(qualifiedName))
        {
            throw new AttributeNotFoundException(qualifiedName);
        }
        return mAttributeMap.get(qualifiedName);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasAttribute(String qualifiedName)
    {
        loadAttributeMap();
        return mAttributeMap.containsKey(qualifiedName);
    }
    
    @Override
    public String toString()
    {
        return "Role: " + getFullName();
    }
}
