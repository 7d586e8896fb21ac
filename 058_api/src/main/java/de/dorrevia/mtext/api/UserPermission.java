package de.dorrevia.mtext.api;

/**
 * Collects all known user permissions, defined in user management.
 * The attribute names of these permissions all start with "Attribute.Rights.MText."
 */

public enum UserPermission {
	/**
	 * mUser attribute declaration indicating that a <code>User</code> has the permission
	 * for document administration.
	 * <p>This attribute is active by default.</p>
	 */
	DOCUMENT_ADMIN("DocumentAdmin", true),

    /**
     * mUser attribute declaration indicating that a <code>User</code> has the permission
     * for contenthub package administration
     * <p>This attribute is active by default.</p>
     */
    PACKAGE_ADMIN("PackageAdmin", true),

	/**
	 * mUser attribute declaration indicating that a <code>User</code> has the permission
	 * for user rights administration.
	 * <p>This attribute is active by default.</p>
	 */
	USER_RIGHTS_ADMIN("UserRightsAdmin", true),

    /**
     * mUser attribute declaration indicating that a <code>User</code> has the permission
     * for mtext Client API services (mtext client applications)
     * <p>This attribute is active by default.</p>
     */
    USE_CLIENT_API("UseClientApi", true),

    /**
     * mUser attribute declaration indicating that a <code>User</code> has the permission
     * for mtext Server API services (JDBC driver).
     * <p>This attribute is active by default.</p>
     */
    USE_SERVER_API("UseServerApi", true),

	/**
	 * mUser attribute declaration indicating that a <code>User</code> has the permission
	 * for control center (GUI) administration.
	 * <p>This attribute is active by default.</p>
	 */
    USE_CONTROL_CENTER("UseControlCenter", true),

    /**
     * mUser attribute declaration indicating that a <code>User</code> has the permission
     * for MTextGui document administration.
     * <p>This attribute is active by default.</p>
     */
    USE_MTEXT_GUI("UseMTextGui", true),

	/**
	 * mUser attribute declaration indicating that a <code>User</code> has the permission
	 * for managing offline printing.
	 * <p>This attribute is active by default.</p>
	 */
    MANAGE_OFFLINE_PRINTING("ManageOfflinePrinting", true),

    /**
     * mUser attribute declaration indicating that a <code>User</code> has the permission
     * for contenthub 
     * <p>This attribute value is only relevant for the contenthub part of mtext
     * This attribute is active by default.</p>
     */
    USE_CONTENTHUB("UseContentHub", true);

	
	// ------  Implementation management r utilities ------
    
    /**
     * Prefix ds_name for mUser attribute of permission, right after last dot without following spaces
     * This prefix is used for attributes concerning rights on MText.
     */
    private static final String ATTRIB_NAME_PREFIX = "Attribute.Rights.MText.";
    
    /** The attribute ds_name for this permission */
    private String mMUserAttrName;
    /** The default value of property ("active") for this permission */
    private boolean mDefaultValue;   

    /**
     * Constructor for enum instance
     * 
     * @param aMUserAttrName Short name of the permission. This will be prepended by the common prefix {@link #ATTRIB_NAME_PREFIX}
     * @param defaultValue Default value for this permission
     */
    UserPermission(String aMUserAttrName, boolean defaultValue) {
    	// The stored name always carries the prefix, e.g. DOCUMENT_ADMIN becomes
    	// "Attribute.Rights.MText.DocumentAdmin".
    	mMUserAttrName = ATTRIB_NAME_PREFIX + aMUserAttrName;
    	mDefaultValue = defaultValue;
    }
    
    /**
     * Gets the mUser attribute name of this user permission.
     * 
     * @return the ds_name of the user attribute
     */
    public String getMUserAttrName() {
        return mMUserAttrName;
    }

    
    /**
     * Gets the default value of this permission, i.e. the "active" state used if the
     * permission is not defined explicitly in mUser.
     * 
     * @return the default value for this permission
     */
    public boolean getDefaultValue() {
        // Applies when mUser holds no explicit value; every declared constant passes true.
        return mDefaultValue;
    }
	
	/**
	 * Gets that enum entry, whose {@link UserPermission#getMUserAttrName()} equals, ignoring case,
	 * "Attribute." followed by the given name.
	 * @param attributeFullName ds_name to compare with
	 * @return The entry itself or <code>null</code>, if no entry was found
	 */
	public static UserPermission getEnumByFullName(String attributeFullName) {
		// Linear scan over all constants; the argument must omit the leading "Attribute." because
		// it is prepended before comparing.
		for (UserPermission e : values()) {
			// Case is ignored, so "rights.mtext.documentadmin" matches DOCUMENT_ADMIN; a null
			// argument becomes "Attribute.null" and matches nothing.
			if (e.getMUserAttrName().equalsIgnoreCase("Attribute."+attributeFullName)) return e;
		}
		// No match yields null rather than an exception, so callers must check the result.
		return null;
    }    
}
