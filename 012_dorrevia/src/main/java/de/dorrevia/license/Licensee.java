package de.dorrevia.license;

/**
 * The licensee of a license: a company and its address.
 *
 */
public class Licensee {

    private final Company mCompany;

    private final Address mAddress;

    /**
     * Create a new instance.
     * 
     * @param company The licensee's company. Must not be null.
     * @param address The licensee's address. Must not be null.
     */
    public Licensee(Company company, Address address) {
        mCompany = company;
        mAddress = address;
    }

    public Company getCompany() {
        return mCompany;
    }

    public Address getAddress() {
        return mAddress;
    }

    @Override
    public String toString() {
        return "Licensee:\n" + mCompany + mAddress;
    }

    @Override
    public int hashCode() {
        return 31 * mCompany.hashCode() + mAddress.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Licensee other = (Licensee)obj;
        return mCompany.equals(other.mCompany) && mAddress.equals(other.mAddress);
    }

}
