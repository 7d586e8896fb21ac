package de.dorrevia.license;

/**
 * Defines the product that is licensed.
 *
 */
public class Product {

    private final ProductType mType;

    private final String mName;

    /**
     * Version bounds are kept as the strings given; null means no bound on that side.
     */
    private final String mVersionFrom;

    private final String mVersionTo;

    /**
     * Null means no limit. LicenseFactory writes these to XML in the compact form produced by
     * amountToString.
     */
    private final Integer mUsers;

    private final Integer mPagesPerYear;

    /**
     * Create a new instance.
     * 
     * @param name The name of the product. The name will only be set
     *         for unknown products. If not set, this method will
     *         call {@link ProductType#toReadableString()} on type and
     *         use the result.
     * @param type The product type. Must not be null. If set to
     *         {@link ProductType#UNKNOWN}, the name parameter must
     *         be set.
     * @param versionFrom The oldest vesion of the product that is
     *         allowed. If null, there is no limit.
     * @param versionTo The most recent version of the product that
     *         is allowed. If null, there is no limit.
     * @param users The maximum number of users allowed to use the
     *         product. If null, there is no limit.
     * @param pagesPerYear The number of pages that are allowed to
     *         be created / rendered per year. If null, there
     *         is no limit.
     */
    public Product(String name, ProductType type, String versionFrom, String versionTo, Integer users,
            Integer pagesPerYear) {
        // A null name is replaced by the readable form of the type, so type must then be non-null
        // or this throws NullPointerException. A given name is kept even for a known type.
        mName = name == null ? type.toReadableString() : name;
        mType = type;
        mVersionFrom = versionFrom;
        mVersionTo = versionTo;
        mUsers = users;
        mPagesPerYear = pagesPerYear;
    }

    /**
     * Get the name of the product that has been licensed. All
     * known variations will be nicely prepared.
     */
    public String getName() {
        return mName;
    }

    /**
     * Find out the product's type. This allows to identify
     * the known products.
     * 
     * @return The product's type.
     */
    public ProductType getType() {
        return mType;
    }

    public String getVersionFrom() {
        return mVersionFrom;
    }

    public String getVersionTo() {
        return mVersionTo;
    }

    public Integer getUsers() {
        return mUsers;
    }

    public Integer getPagesPerYear() {
        return mPagesPerYear;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("Product:\n");
        // Labelled "Type" but prints the name, which for known types is the readable form of the
        // type.
        License.info(result, 4, "Type", mName);
        License.info(result, 4, "Version from", mVersionFrom);
        License.info(result, 4, "Version to", mVersionTo);
        License.info(result, 4, "Users", mUsers);
        License.info(result, 4, "Pages per year", mPagesPerYear);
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
        // Covers the same six fields as equals. The name is included, so two UNKNOWN products that
        // differ only in name are not equal.
        result = prime * result + ((this.mPagesPerYear == null) ? 0 : this.mPagesPerYear.hashCode());
        result = prime * result + ((this.mName == null) ? 0 : this.mName.hashCode());
        result = prime * result + ((this.mType == null) ? 0 : this.mType.hashCode());
        result = prime * result + ((this.mUsers == null) ? 0 : this.mUsers.hashCode());
        result = prime * result + ((this.mVersionFrom == null) ? 0 : this.mVersionFrom.hashCode());
        result = prime * result + ((this.mVersionTo == null) ? 0 : this.mVersionTo.hashCode());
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
        if (getClass() != obj.getClass())
            return false;
        Product other = (Product)obj;
        if (this.mPagesPerYear == null) {
            if (other.mPagesPerYear != null)
                return false;
        } else if (!this.mPagesPerYear.equals(other.mPagesPerYear))
            return false;
        if (this.mName == null) {
            if (other.mName != null)
                return false;
        } else if (!this.mName.equals(other.mName))
            return false;
        // Enum constants are unique, so reference comparison suffices.
        if (this.mType != other.mType)
            return false;
        if (this.mUsers == null) {
            if (other.mUsers != null)
                return false;
        } else if (!this.mUsers.equals(other.mUsers))
            return false;
        if (this.mVersionFrom == null) {
            if (other.mVersionFrom != null)
                return false;
        } else if (!this.mVersionFrom.equals(other.mVersionFrom))
            return false;
        if (this.mVersionTo == null) {
            if (other.mVersionTo != null)
                return false;
        } else if (!this.mVersionTo.equals(other.mVersionTo))
            return false;
        return true;
    }

}
