package de.dorrevia.mtext.api;

/**
 * Permissions being possible for MText users.
 */
public enum UserPermission {

    /** 
     * Permission to administrate physical documents.
     */
    DOCUMENT_ADMIN("DocumentAdmin", true),
    
    /** 
     * Permission to administrate packages.
     */    
    PACKAGE_ADMIN("PackageAdmin", true),

    /** 
     * Permission to administrate users.
     */    
    USER_RIGHTS_ADMIN("UserRightsAdmin", true),

    /** 
     * Permission to use the client API.
     */    
    USE_CLIENT_API("UseClientApi", true),

    /** 
     * Permission to use the server API.
     */    
    USE_SERVER_API("UseServerApi", true),
    USE_CONTROL_CENTER("UseControlCenter", true),
    USE_MTEXT_GUI("UseMTextGui", true),
    MANAGE_OFFLINE_PRINTING("ManageOfflinePrinting", true),
    USE_CONTENTHUB("UseContentHub", true);

    // constants for repeated use
    private final static String ATTRIB_NAME_PREFIX = "Attribute.Rights.MText.";

    /** The MUser attribute name of the permission */   
    private String mMUserAttrName = null;
    
    
    /** Default value of the permission */     
    private boolean mDefaultValue;

    UserPermission(String aMUserAttrName, boolean defaultValue) {
        // For DOCUMENT_ADMIN, this gives "Attribute.Rights.MText.DocumentAdmin".
        mMUserAttrName = ATTRIB_NAME_PREFIX + aMUserAttrName;
        mDefaultValue = defaultValue;
    }

    /**
     * Returns the MUser attribute name of the permission.
     *
     * @return the MUser attribute name of the permission 
     */    
    public String getMUserAttrName() {
        return mMUserAttrName;
    }

    /**
     * Gets the permission's default-value.
     * 
     * @return the permission's default-value.
     */
    public boolean getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Returns a UserPermission by string value representing an attribute full name.
     *
     * A valid attribute full name is similar to the really used MUser attribute
     * but without prefix "Attribute.". An example is "Rights.MText.DocumentAdmin",
     * the full name of MUser attribute "Attribute.Rights.MText.DocumentAdmin".
     *
     * @param attributeFullName the attribute full name to search the UserPermission for
     * @return a UserPermission or null if the attribute full name did not represent one
     */
    public static UserPermission getEnumByFullName(String attributeFullName) {
        for (UserPermission e : UserPermission.values()) {
            // The input gets "Attribute." prepended and is compared ignoring case, so
            // "rights.mtext.documentadmin" finds DOCUMENT_ADMIN. A null argument becomes
            // "Attribute.null", matches nothing and returns null.
            if (e.getMUserAttrName().equalsIgnoreCase("Attribute." + attributeFullName)) {
                return e;
            }
        }
        // Reached for any name that matches no constant. Callers must handle null.
        return null;
    }

}
