/*
 * Supplies static, display-oriented lookups for user properties: the user title strings, the
 * attribute type names, the category each property type belongs to, the column title of a
 * property, and the presentation names of a set of users. Every member is static. The two arrays
 * are filled once when the class is initialised, the titles from message keys and the attribute
 * types from the attribute type list.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This class providing the static list of titles and attribute types
 */
public class MUserPropertyDescriptionProvider
{
    
    /**
     * Groups under which user properties are shown; getUserPropertyCategory never returns PASSWORD
     * or ATTRIBUTES.
     */
    public static enum UserPropertyCategory
    {
        NAMES, PASSWORD, OTHERINFO, VALIDITY, ABSENCE, ATTRIBUTES, SECURITY
    }
    
    /**
     * The titles for User
     */
    public static String[] TITLE = {
        Messages.getString("PropertyDescriptionProvider.MR"),Messages.getString("PropertyDescriptionProvider.MRS"),
        Messages.getString("PropertyDescriptionProvider.MRDR"),Messages.getString("PropertyDescriptionProvider.MRSDR")
        };
    
    /**
     * Defined attribute type for the User
     */
    public static String[] ATTRIBUTETYPE = getAttrTypeList();
    
    
    /**
     * For the given Property get the relative {@link UserPropertyCategory}
     */
    public static UserPropertyCategory getUserPropertyCategory(UserProperty.UserPropertyType propertyType)
    {
        // Property types not listed fall to default and yield null, so callers must expect a
        // missing category.
        switch (propertyType)
        {
            case SHORTNAME:
            case GUID:
            case FIRSTNAME:
            case NAME:
            case COMPANY:
            case DEPARTMENT:
            case LOGINID:
            case TITLE:
                return UserPropertyCategory.NAMES;
            case LOCATION:
            case ROOM:
            case PHONE:
            case FAX:
            case POSITION:
            case POSITIONNO:
            case LANGUAGE:
            case REPORTSTO:
            case EMAIL:
            case COMPRESSED:
            case ATTRIBUTETYPE:
            case ENCRYPTED:
            case PROXY_USERS:
                return UserPropertyCategory.OTHERINFO;
            case VALID_FROM:
            case VALID_TO:
            case VALID_ALWAYS:
                return UserPropertyCategory.VALIDITY;
            case ABSENT_FROM:
            case ABSENT_TO:
            case ABSENT_REASON:
                return UserPropertyCategory.ABSENCE;
            // The PASSWORD property type goes to SECURITY, not to the PASSWORD category.
            case PASSWORD:
                return UserPropertyCategory.SECURITY;
            default: return null;
        }
    }
    
    public static String getPropertyTitle(UserProperty.UserPropertyType propertyType)
    {
        // The message key is built from the enum constant name, e.g. EMAIL gives the key
        // UsersTreeColumns.column_EMAIL, so each type needs a matching entry in the messages.
        return Messages.getString("UsersTreeColumns.column_" + propertyType.name());
    }    
    
    public static String[] getUserDisplayNameList(Iterator<MTextUser> users)
    {
        List<String> result = new ArrayList<String>();
        // Consumes the iterator; names keep the iterator's order, and an empty iterator gives an
        // empty array.
        while( users.hasNext() ) {
            MTextUser user = users.next();
            result.add(user.getPresentationName());
        }
        
        return result.toArray(new String[result.size()]);
    }

	/**
	 * @return attribute type array
	 */
	private static String[] getAttrTypeList() {
		// Runs during static initialisation of ATTRIBUTETYPE, so the result has one string per
		// entry of ALL_TYPES, in the same order.
		MUserAttributeType[] attr = MUserAttributeType.ALL_TYPES;
		String[] attrType = new String[attr.length];
		int index = 0;
		for (MUserAttributeType attType : attr)
			attrType[index ++] = attType.toString();		
		return attrType;
	}
}
