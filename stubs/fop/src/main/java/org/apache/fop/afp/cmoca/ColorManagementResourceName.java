package org.apache.fop.afp.cmoca;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the 73 character name of a CMR, made of fixed width fields (type
 * code, version, five properties of 8 characters each, alias) or given whole.
 */
public class ColorManagementResourceName {

    /** the length of a CMR name */
    public static final int NAME_LENGTH = 73;

    private static final int PROPERTY_COUNT = 5;

    private static final int PROPERTY_LENGTH = 8;

    private final String fullName;

    private final ColorManagementResourceType type;

    private String version = "0000";

    private final String[] properties = new String[PROPERTY_COUNT];

    private String alias = "";

    /**
     * @param fullName the whole name (padded with blanks or cut to 73 characters)
     */
    public ColorManagementResourceName(String fullName) {
        this.fullName = fit(fullName, NAME_LENGTH);
        this.type = null;
    }

    /**
     * @param type the CMR type whose code begins the name
     */
    public ColorManagementResourceName(ColorManagementResourceType type) {
        this.fullName = null;
        this.type = type;
    }

    /**
     * @param major the major version
     * @param minor the minor version
     */
    public void setCMRVersion(int major, int minor) {
        version = fit(String.valueOf(major), 2).replace(' ', '0')
                + fit(String.valueOf(minor), 2).replace(' ', '0');
    }

    /**
     * @param index the property (0 to 4)
     * @param value its value (cut to 8 characters)
     */
    public void setProperty(int index, String value) {
        properties[index] = value;
    }

    /**
     * @param alias a readable name (the rest of the name)
     */
    public void setAlias(String alias) {
        this.alias = alias != null ? alias : "";
    }

    /**
     * @return the 73 character name
     */
    public String getFullName() {
        if (fullName != null) {
            return fullName;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(type.getCode()).append(version);
        for (int i = 0; i < PROPERTY_COUNT; i++) {
            sb.append(fit(properties[i] != null ? properties[i] : "", PROPERTY_LENGTH));
        }
        sb.append(alias);
        return fit(sb.toString(), NAME_LENGTH);
    }

    /**
     * @return the CMR type, or null if the name was given whole
     */
    public ColorManagementResourceType getType() {
        return type;
    }

    private static String fit(String s, int length) {
        StringBuilder sb = new StringBuilder(s.length() > length ? s.substring(0, length) : s);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    public String toString() {
        return getFullName();
    }
}
