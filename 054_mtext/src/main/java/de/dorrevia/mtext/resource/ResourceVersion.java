/*
 * Immutable pairing of a document name with a version number and a validity flag, created through
 * three factories. A single version and an invalid version both carry VERSION_NUMBER_UNKNOWN,
 * while newVersion takes an explicit number. Equality and hashing use only the name and the
 * number, so a valid and an invalid version with the same name and number are equal and collide in
 * sets and maps.
 */
package de.dorrevia.mtext.resource;

public class ResourceVersion {

    public static final long VERSION_NUMBER_UNKNOWN = -1;
    
    private final DocumentName mName;
    private final long mVersion;
    private final boolean mValid;
    
    protected ResourceVersion(DocumentName name, long version, boolean valid) {
        mName = name;
        mVersion = version;
        mValid = valid;
    }
    
    public static ResourceVersion newSingleVersion(DocumentName name) {
        return new ResourceVersion(name, VERSION_NUMBER_UNKNOWN, true);
    }
    
    public static ResourceVersion newInvalidVersion(DocumentName name) {
        return new ResourceVersion(name, VERSION_NUMBER_UNKNOWN, false);
    }

    public static ResourceVersion newVersion(DocumentName name, long version) {
        return new ResourceVersion(name, version, true);
    }

    public DocumentName getName() 
    {
        return mName;
    }

    public long getVersionNumber() 
    {
        return mVersion;
    }

    @Override
    public int hashCode() 
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        // The long is cast to int, dropping its high 32 bits; equal objects still hash equally.
        result = prime * result + (int) mVersion;
        return result;
    }

    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResourceVersion other = (ResourceVersion) obj;
        if (mName == null) {
            if (other.mName != null)
                return false;
        }
        else if (!mName.equals(other.mName))
            return false;
        if (mVersion != other.mVersion)
            return false;
        return true;
    }

    public boolean isValid() 
    {
        return mValid;
    }

    /**
     * Joins the name's string form, the number and the flag with colons, for example
     * "<name>:-1:false" for an invalid version.
     */
    @Override
    public String toString() 
    {
        StringBuilder result = new StringBuilder();
        result.append(mName);
        result.append(":");
        result.append(mVersion);
        result.append(":");
        result.append(mValid);
        return result.toString();
    }

}
