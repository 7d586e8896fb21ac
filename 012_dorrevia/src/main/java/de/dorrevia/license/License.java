package de.dorrevia.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Contains information about the license that will be part of the generated
 * license file.
 *
 */
public class License {

    private final String mVersion;

    private final Date mCreated;

    private final Date mUpdated;

    private final Date mExpires;

    private final LicenseType mType;

    private final String mID;

    private final Licensee mLicensee;

    private final LicenseUser mLicenseUser;

    private final List<Product> mProducts;

    /**
     * Create a new instance.
     * 
     * @param version The version of the license.
     * @param created The creation date of the original license.
     * @param updated The creation date of the current license
     *         modification.
     * @param expires The expiry date of this license. May be
     *         null.
     * @param type The type of license.
     * @param id The serial / unique ID of this license.
     * @param licensee The licensee. Must not be null.
     * @param licenseUser The license user. Must not be null.
     * @param products The licensed products. Must not be null,
     *         may be empty.
     */
    public License(String version, Date created, Date updated, Date expires, LicenseType type, String id,
            Licensee licensee, LicenseUser licenseUser, Collection<Product> products) {
        mVersion = version;
        mCreated = created;
        mUpdated = updated;
        mExpires = expires;
        mType = type;
        mID = id;
        mLicensee = licensee;
        mLicenseUser = licenseUser;
        // The products are copied into a list owned by this license, so later changes to the
        // caller's collection do not reach it. A null collection throws NullPointerException here.
        // The Product objects themselves are shared, not copied.
        mProducts = new ArrayList<Product>();
        for (Product product : products) {
            mProducts.add(product);
        }
    }

    /**
     * Find out the version of this license.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Find out when this license was originally created. If updated, the update
     * date is set as {@link #getUpdated()}.
     */
    public Date getCreated() {
        return mCreated;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    public Date getExpires() {
        return mExpires;
    }

    public LicenseType getType() {
        return mType;
    }

    public String getID() {
        return mID;
    }

    public Licensee getLicensee() {
        return mLicensee;
    }

    public LicenseUser getLicenseUser() {
        return mLicenseUser;
    }

    public List<Product> getProducts() {
        // This is a read-only view of the internal list. Callers cannot add or remove products,
        // and the order is the one given to the constructor.
        return Collections.unmodifiableList(mProducts);
    }

    /**
     * Create a copy of this class with a modified expiry date.
     * 
     * @param expires The new expiry date (may be null to clear).
     * @return The new, modified license.
     */
    public License modifyExpires(Date expires) {
        // The constructor copies mProducts into a new list, so the original and the modified
        // license never share one product list. All other fields, including the Date objects, are
        // passed as the same references.
        return new License(mVersion, mCreated, mUpdated, expires, mType, mID, mLicensee, mLicenseUser, mProducts);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Licence:\n");
        info(result, 4, "Version", mVersion);
        info(result, 4, "Created", mCreated);
        info(result, 4, "Updated", mUpdated);
        info(result, 4, "Expires", mExpires);
        info(result, 4, "Type", mType);
        info(result, 4, "ID", mID);

        // Licensee and license user are dereferenced without a check, so a null value throws
        // NullPointerException here.
        result.append(mLicensee.toString());
        result.append(mLicenseUser.toString());

        for (Product product : mProducts) {
            result.append(product.toString());
        }

        return result.toString();
    }

    /**
     * Appends one line of the form "<indent spaces>label: value". For example, indent 4, label
     * "ID" and value "A1" give "    ID: A1" plus a newline. A null value is printed as "null".
     */
    static void info(StringBuilder result, int indent, String label, Object value) {
        for (int i = 0; i < indent; ++i) {
            result.append(' ');
        }
        result.append(label);
        result.append(": ");
        result.append(value == null ? "null" : value.toString());
        result.append("\n");
    }

    public Product findProduct(ProductType pt) {
        for (Product product : mProducts) {
            // Identity comparison is enough for enum constants. Returns the first product of that
            // type in list order, or null if there is none.
            if (pt == product.getType()) {
                return product;
            }
        }
        return null;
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
        // Covers the same nine fields that equals compares. The product list contributes through
        // List.hashCode, so the order of the products affects the hash.
        result = prime * result + ((this.mCreated == null) ? 0 : this.mCreated.hashCode());
        result = prime * result + ((this.mExpires == null) ? 0 : this.mExpires.hashCode());
        result = prime * result + ((this.mID == null) ? 0 : this.mID.hashCode());
        result = prime * result + ((this.mLicenseUser == null) ? 0 : this.mLicenseUser.hashCode());
        result = prime * result + ((this.mLicensee == null) ? 0 : this.mLicensee.hashCode());
        result = prime * result + ((this.mProducts == null) ? 0 : this.mProducts.hashCode());
        result = prime * result + ((this.mType == null) ? 0 : this.mType.hashCode());
        result = prime * result + ((this.mUpdated == null) ? 0 : this.mUpdated.hashCode());
        result = prime * result + ((this.mVersion == null) ? 0 : this.mVersion.hashCode());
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
        License other = (License)obj;
        if (this.mCreated == null) {
            if (other.mCreated != null)
                return false;
        } else if (!this.mCreated.equals(other.mCreated))
            return false;
        if (this.mExpires == null) {
            if (other.mExpires != null)
                return false;
        } else if (!this.mExpires.equals(other.mExpires))
            return false;
        if (this.mID == null) {
            if (other.mID != null)
                return false;
        } else if (!this.mID.equals(other.mID))
            return false;
        if (this.mLicenseUser == null) {
            if (other.mLicenseUser != null)
                return false;
        } else if (!this.mLicenseUser.equals(other.mLicenseUser))
            return false;
        if (this.mLicensee == null) {
            if (other.mLicensee != null)
                return false;
        } else if (!this.mLicensee.equals(other.mLicensee))
            return false;
        // List equality depends on order, so the same products in a different order make two
        // licenses unequal.
        if (this.mProducts == null) {
            if (other.mProducts != null)
                return false;
        } else if (!this.mProducts.equals(other.mProducts))
            return false;
        // Enum constants are unique, so comparing references is sufficient.
        if (this.mType != other.mType)
            return false;
        if (this.mUpdated == null) {
            if (other.mUpdated != null)
                return false;
        } else if (!this.mUpdated.equals(other.mUpdated))
            return false;
        if (this.mVersion == null) {
            if (other.mVersion != null)
                return false;
        } else if (!this.mVersion.equals(other.mVersion))
            return false;
        return true;
    }

}
