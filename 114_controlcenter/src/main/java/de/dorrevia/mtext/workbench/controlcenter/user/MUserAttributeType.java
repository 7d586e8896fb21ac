/*
 * Fixed set of user attribute types built as a type-safe enumeration. A private constructor pairs
 * each integer code from 0 to 19 with a display name from Messages, and exactly one public
 * constant exists per code. getMUserAttributeType maps a code back to its constant, the getIs
 * methods sort codes into simple, list and range groups, and toString returns the display name. No
 * other instances can be made and equals is not overridden, so constants compare correctly with
 * ==. ALL_TYPES holds 15 of the 20 constants and leaves out UNDEFINED, USER, USER_COLLECTION, VOID
 * and POINTER.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

/**
 * an enumeration datatype to describe MText user attribute types.
 */
public final class MUserAttributeType {

    /**
     * Integer code of this type, one of the ATT_ constants.
     */
    private final int mUserAttributeType;
    /**
     * Text from Messages, resolved once when the class is initialized and returned by toString.
     */
    private final String mDisplayName;

    /**
     * Codes 0 to 19; each has exactly one constant below and one case in getMUserAttributeType.
     */
    public static final int ATT_UNDEFINED = 0;
    public static final int ATT_SINGLE_STRING = 1;
    public static final int ATT_SINGLE_INTEGER = 2;
    public static final int ATT_SINGLE_BOOLEAN = 3;
    public static final int ATT_SINGLE_DATE = 4;
    public static final int ATT_SINGLE_CURRENCY = 5;
    /**
     * USER, USER_COLLECTION and VOID, like UNDEFINED, belong to none of the simple, list or range
     * groups.
     */
    public static final int ATT_USER = 6;
    public static final int ATT_USER_COLLECTION = 7;
    public static final int ATT_VOID = 8;
    public static final int ATT_POINTER = 9;
    public static final int ATT_RANGE_INTEGER = 10;
    public static final int ATT_RANGE_DATE = 11;
    public static final int ATT_RANGE_CURRENCY = 12;
    public static final int ATT_RANGE_STRING = 13;
    public static final int ATT_LIST_STRING = 14;
    public static final int ATT_LIST_INTEGER = 15;
    public static final int ATT_LIST_BOOL = 16;
    public static final int ATT_LIST_DATE = 17;
    public static final int ATT_LIST_CURRENCY = 18;
    public static final int ATT_BLOB = 19;

    /**
     * @param type
     * @param displayName
     */
    private MUserAttributeType(int type, String displayName) {
        mUserAttributeType = type;
        mDisplayName = displayName;
    }

    /**
     * @return the internal type - value of the type.
     */
    public int getValue() {
        // Same code that getMUserAttributeType accepts, so getMUserAttributeType(t.getValue())
        // returns t itself.
        return mUserAttributeType;
    }

    /**
     * @return it is a ...yupp a simple type.
     */
    public boolean getIsSimple() {
        // Seven codes count as simple: the five single types plus BLOB and POINTER; BLOB (19)
        // gives true, while LIST_STRING (14) gives false.
        return mUserAttributeType == ATT_SINGLE_BOOLEAN || mUserAttributeType == ATT_SINGLE_CURRENCY
                || mUserAttributeType == ATT_SINGLE_DATE || mUserAttributeType == ATT_SINGLE_INTEGER
                || mUserAttributeType == ATT_SINGLE_STRING || mUserAttributeType == ATT_BLOB || mUserAttributeType == ATT_POINTER;
    }

    /**
     * @return it is a list type.
     */
    public boolean getIsList() {
        // Codes 14 to 18; the group is disjoint from the simple and range groups, so LIST_DATE
        // (17) is true only here.
        return mUserAttributeType == ATT_LIST_BOOL || mUserAttributeType == ATT_LIST_CURRENCY
                || mUserAttributeType == ATT_LIST_DATE || mUserAttributeType == ATT_LIST_INTEGER
                || mUserAttributeType == ATT_LIST_STRING;
    }

    /**
     * @return it is a range type.
     */
    public boolean getIsRange() {
        // Codes 10 to 13; RANGE_STRING (13) counts as range, not as simple.
        return mUserAttributeType == ATT_RANGE_CURRENCY || mUserAttributeType == ATT_RANGE_DATE
                || mUserAttributeType == ATT_RANGE_INTEGER || mUserAttributeType == ATT_RANGE_STRING;
    }

    /**
     * @param value
     * @return the suitable MUserAttributeType to the given value.
     */
    public static MUserAttributeType getMUserAttributeType(int value) {
        // The cases are not in code order, but each code from 0 to 19 has exactly one case.
        switch (value) {
            case ATT_UNDEFINED:
                return UNDEFINED;
            case ATT_SINGLE_STRING:
                return SINGLE_STRING;
            case ATT_SINGLE_INTEGER:
                return SINGLE_INTEGER;
            case ATT_SINGLE_BOOLEAN:
                return SINGLE_BOOLEAN;
            case ATT_SINGLE_DATE:
                return SINGLE_DATE;
            case ATT_SINGLE_CURRENCY:
                return SINGLE_CURRENCY;
            case ATT_USER:
                return USER;
            case ATT_USER_COLLECTION:
                return USER_COLLECTION;
            case ATT_VOID:
                return VOID;
            case ATT_LIST_STRING:
                return LIST_STRING;
            case ATT_LIST_INTEGER:
                return LIST_INTEGER;
            case ATT_LIST_BOOL:
                return LIST_BOOL;
            case ATT_LIST_DATE:
                return LIST_DATE;
            case ATT_LIST_CURRENCY:
                return LIST_CURRENCY;
            case ATT_BLOB:
                return BLOB;
            case ATT_POINTER:
                return POINTER;
            case ATT_RANGE_CURRENCY:
                return RANGE_CURRENCY;
            case ATT_RANGE_DATE:
                return RANGE_DATE;
            case ATT_RANGE_INTEGER:
                return RANGE_INTEGER;
            case ATT_RANGE_STRING:
                return RANGE_STRING;
        }
        // Reached for any value outside 0 to 19, such as -1 or 20, so callers must handle a null
        // result.
        return null;
    }

    @Override
    public String toString() {
        // Returns the display name alone; the code is available through getValue.
        return mDisplayName;
    }

    /**
     * constants to handle the userattributetypes internal.
     * They are real objects, so that using them comfortable,e.g. in lists or arrays.
     */
    public static final MUserAttributeType UNDEFINED = new MUserAttributeType(ATT_UNDEFINED, Messages
            .getString("MUserAttributeType.undefined")); //$NON-NLS-1$
    public static final MUserAttributeType SINGLE_STRING = new MUserAttributeType(ATT_SINGLE_STRING, Messages
            .getString("MUserAttributeType.single_string")); //$NON-NLS-1$
    public static final MUserAttributeType SINGLE_INTEGER = new MUserAttributeType(ATT_SINGLE_INTEGER, Messages
            .getString("MUserAttributeType.single_integer")); //$NON-NLS-1$
    public static final MUserAttributeType SINGLE_BOOLEAN = new MUserAttributeType(ATT_SINGLE_BOOLEAN, Messages
            .getString("MUserAttributeType.single_boolean")); //$NON-NLS-1$
    public static final MUserAttributeType SINGLE_DATE = new MUserAttributeType(ATT_SINGLE_DATE, Messages
            .getString("MUserAttributeType.single_date")); //$NON-NLS-1$
    public static final MUserAttributeType SINGLE_CURRENCY = new MUserAttributeType(ATT_SINGLE_CURRENCY, Messages
            .getString("MUserAttributeType.single_currency")); //$NON-NLS-1$
    public static final MUserAttributeType USER = new MUserAttributeType(ATT_USER, Messages
            .getString("MUserAttributeType.user")); //$NON-NLS-1$
    public static final MUserAttributeType USER_COLLECTION = new MUserAttributeType(ATT_USER_COLLECTION, Messages
            .getString("MUserAttributeType.user_collection")); //$NON-NLS-1$
    public static final MUserAttributeType VOID = new MUserAttributeType(ATT_VOID, Messages
            .getString("MUserAttributeType.void")); //$NON-NLS-1$
    public static final MUserAttributeType POINTER = new MUserAttributeType(ATT_POINTER, Messages
            .getString("MUserAttributeType.pointer")); //$NON-NLS-1$
    public static final MUserAttributeType RANGE_INTEGER = new MUserAttributeType(ATT_RANGE_INTEGER, Messages
            .getString("MUserAttributeType.range_integer")); //$NON-NLS-1$
    public static final MUserAttributeType RANGE_DATE = new MUserAttributeType(ATT_RANGE_DATE, Messages
            .getString("MUserAttributeType.range_date")); //$NON-NLS-1$
    public static final MUserAttributeType RANGE_CURRENCY = new MUserAttributeType(ATT_RANGE_CURRENCY, Messages
            .getString("MUserAttributeType.range_currency")); //$NON-NLS-1$
    public static final MUserAttributeType RANGE_STRING = new MUserAttributeType(ATT_RANGE_STRING, Messages
            .getString("MUserAttributeType.range_string")); //$NON-NLS-1$
    public static final MUserAttributeType LIST_STRING = new MUserAttributeType(ATT_LIST_STRING, Messages
            .getString("MUserAttributeType.list_string")); //$NON-NLS-1$
    public static final MUserAttributeType LIST_INTEGER = new MUserAttributeType(ATT_LIST_INTEGER, Messages
            .getString("MUserAttributeType.list_integer")); //$NON-NLS-1$
    public static final MUserAttributeType LIST_BOOL = new MUserAttributeType(ATT_LIST_BOOL, Messages
            .getString("MUserAttributeType.list_bool")); //$NON-NLS-1$
    public static final MUserAttributeType LIST_DATE = new MUserAttributeType(ATT_LIST_DATE, Messages
            .getString("MUserAttributeType.list_date")); //$NON-NLS-1$
    public static final MUserAttributeType LIST_CURRENCY = new MUserAttributeType(ATT_LIST_CURRENCY, Messages
            .getString("MUserAttributeType.list_currency")); //$NON-NLS-1$
    /**
     * BLOB is the last constant, and the ALL_TYPES array must stay below every constant it lists,
     * because static fields are initialized in text order and earlier placement would leave null
     * entries.
     */
    public static final MUserAttributeType BLOB = new MUserAttributeType(ATT_BLOB, Messages
            .getString("MUserAttributeType.blob")); //$NON-NLS-1$
    
    /**
     * constant array with all possible types.
     */
    public static final MUserAttributeType[] ALL_TYPES = new MUserAttributeType[] { MUserAttributeType.SINGLE_STRING,
            MUserAttributeType.SINGLE_INTEGER, MUserAttributeType.SINGLE_BOOLEAN, MUserAttributeType.SINGLE_DATE,
            MUserAttributeType.SINGLE_CURRENCY, MUserAttributeType.RANGE_INTEGER, MUserAttributeType.RANGE_DATE,
            MUserAttributeType.RANGE_CURRENCY, MUserAttributeType.RANGE_STRING, MUserAttributeType.LIST_STRING,
            MUserAttributeType.LIST_INTEGER, MUserAttributeType.LIST_BOOL, MUserAttributeType.LIST_DATE,
            MUserAttributeType.LIST_CURRENCY, MUserAttributeType.BLOB };

}
