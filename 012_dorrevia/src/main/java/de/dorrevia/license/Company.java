package de.dorrevia.license;

/**
 * Contains information about a company (e.g. a licensee) as
 * it will be part of the license file.
 *
 */
public class Company {

    /**
     * Any of the three fields may be null. toString prints "null" for them, and hashCode and
     * equals treat null as a value of its own.
     */
    private final String mOrganizationID;

    private final String mOrganizationName;

    private final String mOrganizationalUnit;

    /**
     * Create a new instance.
     * 
     * @param organizationID The company's ID.
     * @param organizationName The name of the organization.
     * @param organizationalUnit The unit within the organization.
     */
    public Company(String organizationID, String organizationName, String organizationalUnit) {
        mOrganizationID = organizationID;
        mOrganizationName = organizationName;
        mOrganizationalUnit = organizationalUnit;
    }

    /**
     * Get the company's ID.
     * 
     * @return Will be null if not set.
     */
    public String getOrganizationID() {
        return mOrganizationID;
    }

    /**
     * Get the organization's name.
     */
    public String getOrganizationName() {
        return mOrganizationName;
    }

    /**
     * Get the unit within the organization. This could be a
     * department, for instance.
     */
    public String getOrganizationalUnit() {
        return mOrganizationalUnit;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("    Company:\n");
        // Indent 8 places these lines under the "Company:" header, which is itself indented by 4
        // inside the enclosing block.
        License.info(result, 8, "Org. ID", mOrganizationID);
        License.info(result, 8, "Org. name", mOrganizationName);
        License.info(result, 8, "Org. unit", mOrganizationalUnit);

        return result.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Must cover exactly the fields that equals compares, so equal companies always share a
        // hash. A null field contributes 0.
        result = prime * result + ((this.mOrganizationID == null) ? 0 : this.mOrganizationID.hashCode());
        result = prime * result + ((this.mOrganizationName == null) ? 0 : this.mOrganizationName.hashCode());
        result = prime * result + ((this.mOrganizationalUnit == null) ? 0 : this.mOrganizationalUnit.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass is used instead of instanceof, so an instance of a subclass is never equal to a
        // plain Company.
        if (getClass() != obj.getClass())
            return false;
        Company other = (Company)obj;
        // Two null IDs count as equal; null and non-null never do.
        if (this.mOrganizationID == null) {
            if (other.mOrganizationID != null)
                return false;
        } else if (!this.mOrganizationID.equals(other.mOrganizationID))
            return false;
        if (this.mOrganizationName == null) {
            if (other.mOrganizationName != null)
                return false;
        } else if (!this.mOrganizationName.equals(other.mOrganizationName))
            return false;
        if (this.mOrganizationalUnit == null) {
            if (other.mOrganizationalUnit != null)
                return false;
        } else if (!this.mOrganizationalUnit.equals(other.mOrganizationalUnit))
            return false;
        return true;
    }

}
