/*
 * Fixed set of AFP resource types, each pairing a resource object type byte with a configuration
 * name. The constructor is private, so the six constants are the only instances.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

public class AfpResourceType {

    public static final AfpResourceType OVERLAY = new AfpResourceType((byte) 0xfc, "overlay");
    public static final AfpResourceType PAGE_SEGMENT = new AfpResourceType((byte) 0xfb, "page-segment");
    public static final AfpResourceType MEDIUM_MAP = new AfpResourceType((byte) 0xfe, "medium-map");
    public static final AfpResourceType IMAGE = new AfpResourceType((byte) 0x06, "image");
    public static final AfpResourceType CONTAINER = new AfpResourceType((byte) 0x92, "container");
    public static final AfpResourceType GENERIC = new AfpResourceType((byte) 0x0, "generic");

    private final String mCfgName;
    private final byte mResourceObjectType;

    private AfpResourceType(byte resourceObjectType, String cfgName) {
        this.mResourceObjectType = resourceObjectType;
        this.mCfgName = cfgName;
    }

    public byte getResourceObjectType() {
        return mResourceObjectType;
    }

    public String getConfigurationName() {
        return mCfgName;
    }

    @Override
    public int hashCode() {
        // The hash is the byte value sign-extended to an int, so 0xfc gives -4. It agrees with
        // equals, which also compares only the byte.
        return mResourceObjectType;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AfpResourceType) {
            // The configuration name is ignored, so two types with the same byte are equal.
            return mResourceObjectType == ((AfpResourceType) other).mResourceObjectType ? true : false;
        } else {
            return false;
        }
    }
}
