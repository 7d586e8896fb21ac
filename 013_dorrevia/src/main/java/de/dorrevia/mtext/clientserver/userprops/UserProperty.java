/*
 * Defines a fixed set of typed user property descriptors, each pairing an enum id with the Java
 * class of its value and a flag that marks it as always read-only. A private constructor means the
 * only instances are the static constants below, so two descriptors for the same id are the same
 * object. decodeUserProperty reads an int from a StreamParser and treats it as an ordinal of
 * UserPropertyType. getInstanceFromID then maps that enum constant back to its singleton.
 * isSystemConfigurationAttribute is a separate name check against a fixed prefix.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Date;

/**
 * T is the value type of the property, and getPropertyClass returns the matching runtime class
 * token, because generic type arguments are erased at runtime.
 */
public class UserProperty<T> implements StreamParseable
{
	/**
	 * The ordinal of this enum value is the integer that decodeUserProperty reads for this
	 * property.
	 */
	private final UserPropertyType mId;
	/**
	 * Among the constants below, this is true only for GUID, COMPANY and DEPARTMENT.
	 */
	private final boolean mAlwaysReadOnly;
	/**
	 * Set only in the constructor and must match the generic argument T of the declaring constant.
	 */
	private Class<T> mPropertyClass;
	
	/*
	 * The ordinals of this enum are the ids read from the stream in decodeUserProperty,
	 * so the order of the constants must not change.
	 */
	public enum UserPropertyType
	{
		/**
		 * Ordinals start here at 0, so for example a stream value of 3 decodes to NAME and 36
		 * decodes to PROXY_USERS.
		 */
		SHORTNAME,
		GUID,
		FIRSTNAME,
		NAME,
		LOCATION,
		ROOM,
		PHONE,
		COMPANY,
		DEPARTMENT,
		LOGINID,
		FAX,
		POSITION,
		POSITIONNO,
		LANGUAGE,
		REPORTSTO,
		TITLE,
		VALID_FROM,
		VALID_TO,
		VALID_ALWAYS,
		ABSENT_FROM,
		ABSENT_TO,
		ABSENT_REASON,
		EMAIL,
		ATTRIBUTES,
		ROLES,
		USERS,
		MTXDEFAULTFOLDER,
		PASSWORD,
		DESCRIPTION,
		DELETED,
		COMPRESSED,
		ATTRIBUTETYPE,
		PARENTKEY,
		ENCRYPTED,
		READONLY,
		ATTRIBUTES_WITH_NAMES,
		/**
		 * A new constant must be appended after this one, and it also needs a static UserProperty
		 * constant and a case in getInstanceFromID, or decoding its ordinal yields null.
		 */
		PROXY_USERS;
	}

	// system configuration attribute prefix
	public static String MU_SYSCONFIG_NAME = "__system_configuration_";

	// checks, if attribute name is a system configuration attribute
	public static boolean isSystemConfigurationAttribute(String name)
	{
		// check, if the system configuration prefix begins at the second character
		if (name.indexOf(MU_SYSCONFIG_NAME) == 1) {
			// indexOf returns the first match, so only a match at index 1 counts:
			// "x__system_configuration_a" gives true, while a name that starts with the prefix
			// gives 0 and false. A null name throws NullPointerException.
			return true;
		}
		return false;
	}
	
	/**
	 * Declaration order here differs from the enum order, which is harmless because decoding goes
	 * through the switch in getInstanceFromID rather than through this order.
	 */
	public static final UserProperty<String> GUID = new UserProperty<String>(UserPropertyType.GUID, String.class, true);
	public static final UserProperty<String> SHORTNAME = new UserProperty<String>(UserPropertyType.SHORTNAME, String.class, false);
	public static final UserProperty<String> FIRSTNAME = new UserProperty<String>(UserPropertyType.FIRSTNAME, String.class, false);
	public static final UserProperty<String> NAME = new UserProperty<String>(UserPropertyType.NAME, String.class, false);
	public static final UserProperty<String> LOCATION = new UserProperty<String>(UserPropertyType.LOCATION, String.class, false);
	public static final UserProperty<String> ROOM = new UserProperty<String>(UserPropertyType.ROOM, String.class, false);
	public static final UserProperty<String> PHONE = new UserProperty<String>(UserPropertyType.PHONE, String.class, false);
	public static final UserProperty<String> COMPANY = new UserProperty<String>(UserPropertyType.COMPANY, String.class, true);
	public static final UserProperty<Integer> DEPARTMENT = new UserProperty<Integer>(UserPropertyType.DEPARTMENT, Integer.class, true);
	public static final UserProperty<String> LOGINID = new UserProperty<String>(UserPropertyType.LOGINID, String.class, false);
	public static final UserProperty<String> FAX = new UserProperty<String>(UserPropertyType.FAX, String.class, false);
	public static final UserProperty<String> POSITION = new UserProperty<String>(UserPropertyType.POSITION, String.class, false);
	public static final UserProperty<String> POSITIONNO = new UserProperty<String>(UserPropertyType.POSITIONNO, String.class, false);
	public static final UserProperty<Integer> LANGUAGE = new UserProperty<Integer>(UserPropertyType.LANGUAGE, Integer.class, false);
	public static final UserProperty<String> REPORTSTO = new UserProperty<String>(UserPropertyType.REPORTSTO, String.class, false);
	public static final UserProperty<KeyBasedProperty> PROXY_USERS = new UserProperty<KeyBasedProperty>(UserPropertyType.PROXY_USERS, KeyBasedProperty.class, false);
	public static final UserProperty<String> TITLE = new UserProperty<String>(UserPropertyType.TITLE, String.class, false);
	public static final UserProperty<Date> VALID_FROM = new UserProperty<Date>(UserPropertyType.VALID_FROM, Date.class, false);
	public static final UserProperty<Date> VALID_TO = new UserProperty<Date>(UserPropertyType.VALID_TO, Date.class, false);
	public static final UserProperty<Boolean> VALID_ALWAYS = new UserProperty<Boolean>(UserPropertyType.VALID_ALWAYS, Boolean.class, false);
	public static final UserProperty<Date> ABSENT_FROM = new UserProperty<Date>(UserPropertyType.ABSENT_FROM, Date.class, false);
	public static final UserProperty<Date> ABSENT_TO = new UserProperty<Date>(UserPropertyType.ABSENT_TO, Date.class, false);
	public static final UserProperty<String> ABSENT_REASON = new UserProperty<String>(UserPropertyType.ABSENT_REASON, String.class, false);
	public static final UserProperty<String> EMAIL = new UserProperty<String>(UserPropertyType.EMAIL, String.class, false);
	public static final UserProperty<String> DESCRIPTION = new UserProperty<String>(UserPropertyType.DESCRIPTION, String.class, false);
	/**
	 * Typed as Object, so getPropertyClass gives callers no narrower type for password values.
	 */
	public static final UserProperty<Object> PASSWORD = new UserProperty<Object>(UserPropertyType.PASSWORD, Object.class, false);
	public static final UserProperty<KeyBasedProperty> ATTRIBUTES = new UserProperty<KeyBasedProperty>(UserPropertyType.ATTRIBUTES, KeyBasedProperty.class, false);
	public static final UserProperty<KeyBasedProperty> ROLES = new UserProperty<KeyBasedProperty>(UserPropertyType.ROLES, KeyBasedProperty.class, false);
	public static final UserProperty<KeyBasedProperty> USERS = new UserProperty<KeyBasedProperty>(UserPropertyType.USERS, KeyBasedProperty.class, false);
	public static final UserProperty<Boolean> DELETED = new UserProperty<Boolean>(UserPropertyType.DELETED, Boolean.class, false);
	public static final UserProperty<Integer> PARENTKEY = new UserProperty<Integer>(UserPropertyType.PARENTKEY, Integer.class, false);
	public static final UserProperty<Boolean> COMPRESSED = new UserProperty<Boolean>(UserPropertyType.COMPRESSED, Boolean.class, false);	
	public static final UserProperty<Integer> ATTRIBUTETYPE = new UserProperty<Integer>(UserPropertyType.ATTRIBUTETYPE, Integer.class, false);
	public static final UserProperty<Boolean> ENCRYPTED = new UserProperty<Boolean>(UserPropertyType.ENCRYPTED, Boolean.class, false);
	public static final UserProperty<Boolean> READONLY = new UserProperty<Boolean>(UserPropertyType.READONLY, Boolean.class, false);
	public static final UserProperty<String> MTXDEFAULTFOLDER = new UserProperty<String>(UserPropertyType.MTXDEFAULTFOLDER, String.class, false);
	public static final UserProperty<KeyBasedProperty> ATTRIBUTES_WITH_NAMES = new UserProperty<KeyBasedProperty>(UserPropertyType.ATTRIBUTES_WITH_NAMES, KeyBasedProperty.class, false);

	
	/**
	 * Private, so these constants are the complete set of instances and identity comparison
	 * between descriptors is reliable.
	 */
	private UserProperty(UserPropertyType id, Class<T> propertyClass, boolean alwaysReadOnly)
	{
		mId = id;
		mPropertyClass = propertyClass;
		mAlwaysReadOnly = alwaysReadOnly;
	}
	
	
	public UserPropertyType getId()
	{
		return mId;
	}
	
	
	public Class<T> getPropertyClass()
	{
		return mPropertyClass;
	}
	
	/**
	 * Reports only the fixed per-constant flag and does not depend on any user or value.
	 */
	public boolean getAlwaysReadOnly()
	{
		return mAlwaysReadOnly;
	}
	
	@Override
	public int getStreamParseableId()
	{
		// Every instance returns the same StreamParseable id, whatever its mId.
		return 1046;
	}

	
	@Override
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		// not implemented
	}
	
	
	@Override
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		// not implemented
	}

	
	/**
	 * Returns the shared singleton for the given id. The default branch returns null and is
	 * reached only if an enum constant has no case; every current constant has one.
	 */
	private static UserProperty<?> getInstanceFromID(UserPropertyType id)
	{
		switch(id)
		{
		case SHORTNAME: return UserProperty.SHORTNAME;
		case GUID: return UserProperty.GUID;
		case FIRSTNAME: return UserProperty.FIRSTNAME;
		case NAME: return UserProperty.NAME;
		case LOCATION: return UserProperty.LOCATION;
		case ROOM: return UserProperty.ROOM;
		case PHONE: return UserProperty.PHONE;
		case COMPANY: return UserProperty.COMPANY;
		case DEPARTMENT: return UserProperty.DEPARTMENT;
		case LOGINID: return UserProperty.LOGINID;
		case FAX: return UserProperty.FAX;
		case POSITION: return UserProperty.POSITION;
		case POSITIONNO: return UserProperty.POSITIONNO;
		case LANGUAGE: return UserProperty.LANGUAGE;
		case REPORTSTO: return UserProperty.REPORTSTO;
		case TITLE: return UserProperty.TITLE;
		case VALID_FROM: return UserProperty.VALID_FROM;
		case VALID_TO: return UserProperty.VALID_TO;
		case VALID_ALWAYS: return UserProperty.VALID_ALWAYS;
		case ABSENT_FROM: return UserProperty.ABSENT_FROM;
		case ABSENT_TO: return UserProperty.ABSENT_TO;
		case ABSENT_REASON: return UserProperty.ABSENT_REASON;
		case EMAIL: return UserProperty.EMAIL;
		case ATTRIBUTES: return UserProperty.ATTRIBUTES;
		case ROLES: return UserProperty.ROLES;
		case USERS: return UserProperty.USERS;
		case MTXDEFAULTFOLDER: return UserProperty.MTXDEFAULTFOLDER;
		case PASSWORD: return UserProperty.PASSWORD;
		case DESCRIPTION: return UserProperty.DESCRIPTION;
		case DELETED: return UserProperty.DELETED;
		case COMPRESSED: return UserProperty.COMPRESSED;
		case ATTRIBUTETYPE: return UserProperty.ATTRIBUTETYPE;
		case PARENTKEY: return UserProperty.PARENTKEY;
		case ENCRYPTED: return UserProperty.ENCRYPTED;
		case READONLY: return UserProperty.READONLY;
		case ATTRIBUTES_WITH_NAMES: return UserProperty.ATTRIBUTES_WITH_NAMES;
		case PROXY_USERS: return UserProperty.PROXY_USERS;
		default:
			return null;
		}
	}
	
	
	public static UserProperty<?> decodeUserProperty(StreamParser parser) throws StreamParserException
	{
		// The int from the stream is used directly as an array index into values(), which builds a
		// new array on each call. A negative value or one of 37 or more throws
		// ArrayIndexOutOfBoundsException rather than StreamParserException. For example, 7
		// resolves to COMPANY, a String property that is always read-only.
		return UserProperty.getInstanceFromID(UserPropertyType.values()[parser.readInt()]);
	}	
	
	
	@Override
	public String toString()
	{
		// mId prints as the enum constant name and mPropertyClass in Class.toString form, for
		// example "class java.lang.String".
		return "UserProperty (id=" + mId + ", propertyClass=" + mPropertyClass + "alwaysReadOnly=" + mAlwaysReadOnly + ")";
	}
}
