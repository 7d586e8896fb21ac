/*
 * Fixed set of AFP resource types, each pairing a one-byte object type code with a configuration
 * name; the private constructor means the six constants shown are the only instances.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

/**
 * AFP resource types.
 */
public class AfpResourceType {
    public static final AfpResourceType OVERLAY = new AfpResourceType((byte) 0xFC, "overlay");
    public static final AfpResourceType PAGE_SEGMENT = new AfpResourceType((byte) 0xFB, "page-segment");
    public static final AfpResourceType MEDIUM_MAP = new AfpResourceType((byte) 0xFE, "medium-map");
    public static final AfpResourceType IMAGE = new AfpResourceType((byte) 0x06, "image");
    public static final AfpResourceType CONTAINER = new AfpResourceType((byte) 0x92, "container");

    public static final AfpResourceType GENERIC = new AfpResourceType((byte) 0x00, "generic");

    private final byte mResourceObjectType;
    private final String mCfgName;

    private AfpResourceType(final byte objectType, final String cfgName) {
        this.mResourceObjectType = objectType;
        this.mCfgName = cfgName;
    }

    public byte getResourceObjectType() {
        return mResourceObjectType;
    }

    public String getConfigurationName() {
        return mCfgName;
    }

    /**
     * Returns the signed byte widened to int, so codes of 0x80 and above hash negative, e.g.
     * (byte) 0xFC gives -4.
     */
    @Override
    public int hashCode() {
        return mResourceObjectType;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality compares only the byte code and ignores the configuration name, which keeps it
        // consistent with hashCode.
        if (other instanceof AfpResourceType) {
            return mResourceObjectType == (((AfpResourceType) other).mResourceObjectType);
        }
        return false;
    }
}
