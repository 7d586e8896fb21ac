/*
 * Defines a closed set of typed property keys. Each key is a static singleton holding an enum id,
 * the Java class its value must have, and an always-read-only flag. UserProperties uses these
 * singletons as map keys and casts stored values through getPropertyClass. Because equals and
 * hashCode are not overridden, map lookups and the == checks in UserProperties depend on there
 * being one instance per id. Stream decoding reads an int, maps it by ordinal to a
 * UserPropertyType, then maps that to the matching singleton, so the decoded key is the same
 * object as the constant.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Date;

/** Class to define each user property for one and the same object type.
 * 
 * Use of generics concerning the property class to allow strong type
 * enforcement for written property values.
 * 
 * Generic type can be one of the following types:
 * <ul>
 * <li>String</li>
 * <li>Integer</li>
 * <li>Boolean</li>
 * <li>Date</li>
 * <li>KeyBasedProperty</li>
 * <li>Object</li>
 * </ul>
 */
public class UserProperty<T> implements StreamParseable {

    /** The following enumeration is used to define the set of possible user properties.
    * <p>
    * The ordinal of each entry is used when decoding a property from a stream.
    * </p>
    */
    public enum UserPropertyType {
        /**
         * Position in this list is the value read from the stream (SHORTNAME is 0, GUID 1,
         * LANGUAGE 13, REPORTSTO 14). Inserting or reordering entries therefore changes how ints
         * already written decode. New entries are only safe at the end.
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
        PROXY_USERS
    }
    public static String MU_SYSCONFIG_NAME = "__system_configuration_";

    /** Used for attributes to identify system values.
     * 
     * An attribute is a system attribute if {@link #MU_SYSCONFIG_NAME} is found
     * at index 1 of its name.
     * 
     * @param name the attribute name
     * @return {@code true} if it is an system attribute else {@code false}
     */
    public static boolean isSystemConfigurationAttribute(String name) {
        // indexOf returns the position of the first match, so exactly one character must come
        // before the marker. For example, "x__system_configuration_a" gives 1 and is accepted,
        // while a name starting directly with the marker gives 0 and is rejected. A null name
        // throws a NullPointerException.
        return name.indexOf(MU_SYSCONFIG_NAME) == 1;
    }
    
    /**
     * Enum id of this key; UserProperties.updateReferences compares it against REPORTSTO.
     */
    private final UserPropertyType mId;
    private final boolean mAlwaysReadOnly;
    /**
     * Class that stored values are cast to in UserProperties.getProperty. Comparing it with
     * KeyBasedProperty.class is how UserProperties decides whether a value needs element-wise
     * handling.
     */
    private Class<T> mPropertyClass;
    
    /**
     * Private, so the static constants below are the only instances. This is what keeps identity
     * comparison and HashMap lookup by key consistent.
     */
    private UserProperty(UserPropertyType id, Class<T> propertyClass, boolean alwaysReadOnly) {
        this.mId = id;
        this.mPropertyClass = propertyClass;
        this.mAlwaysReadOnly = alwaysReadOnly;
    }
    
    public UserPropertyType getId() {
        return mId;
    }

    public Class<T> getPropertyClass() {
        return mPropertyClass;
    }

    /**
     * True only for GUID, COMPANY and DEPARTMENT among the constants below; every other key passes
     * false.
     */
    public boolean getAlwaysReadOnly() {
        return mAlwaysReadOnly;
    }

    
    /**
     * Declaration order here differs from the enum order, which is harmless because decoding goes
     * through the switch in getInstanceFromID and not through this order. PASSWORD uses
     * Object.class, so the cast in getProperty accepts any value for it.
     */
    public final static UserProperty<String> GUID = new UserProperty<String>(UserPropertyType.GUID, String.class, true);
    public final static UserProperty<String> SHORTNAME = new UserProperty<String>(UserPropertyType.SHORTNAME, String.class, false);
    public final static UserProperty<String> FIRSTNAME = new UserProperty<String>(UserPropertyType.FIRSTNAME, String.class, false);
    public final static UserProperty<String> NAME = new UserProperty<String>(UserPropertyType.NAME, String.class, false);
    public final static UserProperty<String> LOCATION = new UserProperty<String>(UserPropertyType.LOCATION, String.class, false);
    public final static UserProperty<String> ROOM = new UserProperty<String>(UserPropertyType.ROOM, String.class, false);
    public final static UserProperty<String> PHONE = new UserProperty<String>(UserPropertyType.PHONE, String.class, false);
    public final static UserProperty<String> COMPANY = new UserProperty<String>(UserPropertyType.COMPANY, String.class, true);
    public final static UserProperty<Integer> DEPARTMENT = new UserProperty<Integer>(UserPropertyType.DEPARTMENT, Integer.class, true);
    public final static UserProperty<String> LOGINID = new UserProperty<String>(UserPropertyType.LOGINID, String.class, false);
    public final static UserProperty<String> FAX = new UserProperty<String>(UserPropertyType.FAX, String.class, false);
    public final static UserProperty<String> POSITION = new UserProperty<String>(UserPropertyType.POSITION, String.class, false);
    public final static UserProperty<String> POSITIONNO = new UserProperty<String>(UserPropertyType.POSITIONNO, String.class, false);
    public final static UserProperty<Integer> LANGUAGE = new UserProperty<Integer>(UserPropertyType.LANGUAGE, Integer.class, false);
    public final static UserProperty<String> REPORTSTO  = new UserProperty<String>(UserPropertyType.REPORTSTO, String.class, false);
    public final static UserProperty<KeyBasedProperty> PROXY_USERS = new UserProperty<KeyBasedProperty>(UserPropertyType.PROXY_USERS, KeyBasedProperty.class, false);
    public final static UserProperty<String> TITLE = new UserProperty<String>(UserPropertyType.TITLE, String.class, false);
    public final static UserProperty<Date> VALID_FROM = new UserProperty<Date>(UserPropertyType.VALID_FROM, Date.class, false);
    public final static UserProperty<Date> VALID_TO = new UserProperty<Date>(UserPropertyType.VALID_TO, Date.class, false);
    public final static UserProperty<Boolean> VALID_ALWAYS = new UserProperty<Boolean>(UserPropertyType.VALID_ALWAYS, Boolean.class, false);
    public final static UserProperty<Date> ABSENT_FROM = new UserProperty<Date>(UserPropertyType.ABSENT_FROM, Date.class, false);
    public final static UserProperty<Date> ABSENT_TO = new UserProperty<Date>(UserPropertyType.ABSENT_TO, Date.class, false);
    public final static UserProperty<String> ABSENT_REASON = new UserProperty<String>(UserPropertyType.ABSENT_REASON, String.class, false);
    public final static UserProperty<String> EMAIL = new UserProperty<String>(UserPropertyType.EMAIL, String.class, false);
    public final static UserProperty<String> DESCRIPTION = new UserProperty<String>(UserPropertyType.DESCRIPTION, String.class, false);
    public final static UserProperty<Object> PASSWORD = new UserProperty<Object>(UserPropertyType.PASSWORD, Object.class, false);

    /**
     * These four KeyBasedProperty keys hold per-key element maps instead of a single value.
     * UserProperties treats ATTRIBUTES and ROLES specially when clearing dirty flags, and removes
     * ATTRIBUTES, ROLES and USERS when discarding changes.
     */
    public final static UserProperty<KeyBasedProperty> ATTRIBUTES = new UserProperty<KeyBasedProperty>(UserPropertyType.ATTRIBUTES, KeyBasedProperty.class, false);
    public final static UserProperty<KeyBasedProperty> ROLES = new UserProperty<KeyBasedProperty>(UserPropertyType.ROLES, KeyBasedProperty.class, false);
    public final static UserProperty<KeyBasedProperty> USERS = new UserProperty<KeyBasedProperty>(UserPropertyType.USERS, KeyBasedProperty.class, false);
    public final static UserProperty<Boolean> DELETED = new UserProperty<Boolean>(UserPropertyType.DELETED, Boolean.class, false);
    public final static UserProperty<Integer> PARENTKEY = new UserProperty<Integer>(UserPropertyType.PARENTKEY, Integer.class, false);
    public final static UserProperty<Boolean> COMPRESSED = new UserProperty<Boolean>(UserPropertyType.COMPRESSED, Boolean.class, false);
    public final static UserProperty<Integer> ATTRIBUTETYPE = new UserProperty<Integer>(UserPropertyType.ATTRIBUTETYPE, Integer.class, false);
    public final static UserProperty<Boolean> ENCRYPTED = new UserProperty<Boolean>(UserPropertyType.ENCRYPTED, Boolean.class, false);
    public final static UserProperty<Boolean> READONLY = new UserProperty<Boolean>(UserPropertyType.READONLY, Boolean.class, false);
    public final static UserProperty<String> MTXDEFAULTFOLDER = new UserProperty<String>(UserPropertyType.MTXDEFAULTFOLDER, String.class, false);
    public final static UserProperty<KeyBasedProperty> ATTRIBUTES_WITH_NAMES =
            new UserProperty<KeyBasedProperty>(UserPropertyType.ATTRIBUTES_WITH_NAMES, KeyBasedProperty.class, false);
    
    
    @Override
    public int getStreamParseableId() {
        // The same fixed id is returned for every instance, whatever mId is; it does not
        // distinguish one key from another.
        return 1046;
    }


    /**
     * Reads nothing from the parser. A key's identity is restored through the static
     * decodeUserProperty instead of through an instance method.
     */
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
    }


    /**
     * Writes nothing to the parser, so an instance contributes no data of its own when written
     * this way.
     */
    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
    }
    


    /**
     * Maps each enum value to its shared constant. Each of the 37 enum values has a case, so null
     * is returned only for a value added to the enum without a matching case here. A new enum
     * entry therefore needs a case, or decoding yields null.
     */
    private static UserProperty<?> getInstanceFromID(UserPropertyType id) {
        switch (id) {
        case SHORTNAME:
                    return UserProperty.SHORTNAME;  
        case GUID:
                    return UserProperty.GUID;  
        case FIRSTNAME:
                    return UserProperty.FIRSTNAME;  
        case NAME:
                    return UserProperty.NAME;  
        case LOCATION:
                    return UserProperty.LOCATION;  
        case ROOM:
                    return UserProperty.ROOM;  
        case PHONE:
                    return UserProperty.PHONE;  
        case COMPANY:
                    return UserProperty.COMPANY;  
        case DEPARTMENT:
                    return UserProperty.DEPARTMENT;  
        case LOGINID:
                    return UserProperty.LOGINID;  
        case FAX:
                    return UserProperty.FAX;  
        case POSITION:
                    return UserProperty.POSITION;  
        case POSITIONNO:
                    return UserProperty.POSITIONNO;  
        case LANGUAGE:
                    return UserProperty.LANGUAGE;  
        case REPORTSTO:
                    return UserProperty.REPORTSTO;  
        case TITLE:
                    return UserProperty.TITLE;  
        case VALID_ALWAYS:
                    return UserProperty.VALID_ALWAYS;  
        case VALID_FROM:
                    return UserProperty.VALID_FROM;  
        case VALID_TO:
                    return UserProperty.VALID_TO;  
        case ABSENT_FROM:
                    return UserProperty.ABSENT_FROM;  
        case ABSENT_TO:
                    return UserProperty.ABSENT_TO;  
        case ABSENT_REASON:
                    return UserProperty.ABSENT_REASON;  
        case EMAIL:
            return UserProperty.EMAIL;
        case ATTRIBUTES:
            return UserProperty.ATTRIBUTES;
        case ROLES:
            return UserProperty.ROLES;
        case PASSWORD:
            return UserProperty.PASSWORD;
        case DESCRIPTION:
            return UserProperty.DESCRIPTION;
        case DELETED:
            return UserProperty.DELETED;
        case ATTRIBUTETYPE:
            return UserProperty.ATTRIBUTETYPE;
        case COMPRESSED:
            return UserProperty.COMPRESSED;
        case PARENTKEY:
            return UserProperty.PARENTKEY;
        case ENCRYPTED:
            return UserProperty.ENCRYPTED;
        case READONLY:
            return UserProperty.READONLY;
        case USERS:
            return UserProperty.USERS;
        case MTXDEFAULTFOLDER:
            return UserProperty.MTXDEFAULTFOLDER;
        case ATTRIBUTES_WITH_NAMES:
            return UserProperty.ATTRIBUTES_WITH_NAMES;
        case PROXY_USERS:
            return UserProperty.PROXY_USERS;
        default:
            break;
        }
        return null;
    }


    public static UserProperty<?> decodeUserProperty(StreamParser parser) throws StreamParserException {
        // Example: readInt returns 13, values()[13] is LANGUAGE, and the switch returns the
        // LANGUAGE singleton. A negative or too-large int throws ArrayIndexOutOfBoundsException
        // from the array access, not StreamParserException.
        return getInstanceFromID(UserPropertyType.values()[parser.readInt()]);
    }


    /** Returns a string representation of this object
     *
     * The result can e.g. be used for debug purpose
     *
     * @return  string including the most important informations
     */
    @Override
    public String toString() {
        return "UserProperty (" +
                    "id=" + mId + ", " +
                    "propertyClass=" + mPropertyClass + 
                    "alwaysReadOnly=" + mAlwaysReadOnly  +
                ")";
    }
}
